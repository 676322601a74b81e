/*
 * Sends a notification to its remote environment and turns the HTTP reply into a
 * NotificationResponse. sendNotification signs the notification into a JWT with the given key pair
 * and posts it through a request messenger bound to the client passed to the constructor. It then
 * grades the reply by status code. The response token is read whether or not the call succeeded.
 */
package com.torneno.connectedenvironments.notification;

import com.torneno.connectedenvironments.ConnectedEnvironmentsClient;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentRequestMessenger;
import com.torneno.connectedenvironments.service.JwtUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.log4j.Logger;

public class Notifier {
    private static final Logger LOG = Logger.getLogger(Notifier.class);

    private static final String INVALID_RESPONSE_ERROR = "Service did not return a valid public key";

    private final ConnectedEnvironmentRequestMessenger requestMessenger;

    public Notifier(ConnectedEnvironmentsClient connectedEnvironmentsClient) {
        // A single messenger is created per notifier and reused for every notification it sends.
        requestMessenger = new ConnectedEnvironmentRequestMessenger(connectedEnvironmentsClient);
    }

    /**
     * Sends the notification to the target environment
     * @param notification notification to send
     * @param keys current site key pair
     * @return verification response from target environment
     */
    public NotificationResponse sendNotification(Notification notification, KeyPair keys) throws IOException, URISyntaxException {
        String jwt = buildJwt(notification, keys);
        // The JWT goes to the notification's remote URL, so the builder must have set that URL
        // before the notification is sent.
        HttpResponse httpResponse = requestMessenger.sendRequest(notification.getRemoteUrl(), jwt);
        return logAndCreateResponse(httpResponse);
    }

    private String buildJwt(Notification notification, KeyPair keys) {
        return JwtUtils.buildNotificationJwt(notification, keys);
    }

    /**
     * Only 202 Accepted counts as success. Any other code, 200 included, adds the error message to
     * the verification response, for example 500 gives an error response with status 500.
     */
    private NotificationResponse logAndCreateResponse(HttpResponse httpResponse) {
        VerificationResponse.Builder builder = VerificationResponse.builder();
        StatusLine statusLine = httpResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if (statusCode == HttpServletResponse.SC_ACCEPTED) {
            LOG.debug("No error");
        } else {
            LOG.debug("Response error: " + statusCode + " - " + statusLine.getReasonPhrase());
            builder.errorMessage(INVALID_RESPONSE_ERROR);
        }
        // The status code is recorded in both the success and error branches.
        builder.statusCode(statusCode);
        // The token is extracted even from error responses, so a failed call may still carry a
        // token.
        Optional<String> responseToken = JwtUtils.getResponseToken(httpResponse);
        return new NotificationResponse(builder.build(), responseToken, statusCode);
    }
}
