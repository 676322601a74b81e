/*
 * Immutable result of sending a notification, holding the target's verification result, an
 * optional response token and the raw HTTP status code.
 */
package com.torneno.connectedenvironments.notification;

import com.torneno.connectedenvironments.VerificationResponse;

import java.util.Optional;

public class NotificationResponse {

    private final VerificationResponse verificationResponse;
    /**
     * Empty when the HTTP response carried no token.
     */
    private final Optional<String> responseToken;
    /**
     * Same status code that is also stored inside the verification response.
     */
    private final int httpResponseCode;
    
    public NotificationResponse(VerificationResponse verificationResponse, Optional<String> responseToken, int httpResponseCode) {
        this.verificationResponse = verificationResponse;
        this.responseToken = responseToken;
        this.httpResponseCode = httpResponseCode;
    }
    
    public VerificationResponse getVerificationResponse() {
        return this.verificationResponse;
    }
    public Optional<String> getResponseToken() {
        return this.responseToken;
    }
    public int getHttpResponseCode() {
        return this.httpResponseCode;
    }


}
