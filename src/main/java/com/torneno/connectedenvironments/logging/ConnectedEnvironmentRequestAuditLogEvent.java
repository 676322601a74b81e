/*
 * Wraps a connected environment request and an optional error message as one request audit log
 * entry. The constructors cover different call sites: an existing request, a request filled from a
 * token-based authentication context, a new request built from such a context, one built from a
 * servlet request, and a possibly null request with a message. getElements then reads the
 * request's fields in the request audit column order, showing an absent status as ERROR.
 */
package com.torneno.connectedenvironments.logging;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestBuilder;
import com.torneno.connectedenvironments.service.JwtUtils;
import com.torneno.securetoken.Token;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ConnectedEnvironmentRequestAuditLogEvent {
    /**
     * Shown in the Status column whenever the request has no status.
     */
    private final static String ERROR_STATUS = "ERROR";
    private final ConnectedEnvironmentRequest request;
    private final String errorMessage;

    public ConnectedEnvironmentRequestAuditLogEvent(ConnectedEnvironmentRequest request) {
        this.request = request;
        this.errorMessage = null;
    }

    public ConnectedEnvironmentRequestAuditLogEvent(ConnectedEnvironmentAuthenticationContext ctx, String errorMessage, ConnectedEnvironmentRequest request) {
        // Reads the issuer (iss) and nonce claims from the context's token, so both ctx and its
        // token must be non-null.
        Token jwt = ctx.getToken();
        String url = jwt.getStringClaim("iss");
        String nonce = jwt.getStringClaim(JwtUtils.NONCE);

        // Fills the passed-in request with the token's issuer, nonce and the caller's IP
        request.setUrl(url);
        request.setNonce(nonce);
        request.setInitiatorIp(ctx.getRemoteIpAddress());

        // Keeps the same object that was just changed, so the caller sees the new URL, nonce and
        // initiator IP on its own request.
        this.request = request;
        this.errorMessage = errorMessage;
    }

    public ConnectedEnvironmentRequestAuditLogEvent(ConnectedEnvironmentAuthenticationContext ctx, String errorMessage) {
        Token jwt = ctx.getToken();
        String url = jwt.getStringClaim("iss");
        String nonce = jwt.getStringClaim(JwtUtils.NONCE);

        // Builds a fresh request instead of changing an existing one. Setting the status to null
        // makes the row log as ERROR.
        this.request = new ConnectedEnvironmentRequestBuilder()
                .setStatus(null)
                .setUrl(url)
                .setNonce(nonce)
                .setInitiatorIp(ctx.getRemoteIpAddress())
                .build();

        this.errorMessage = errorMessage;
    }

    public ConnectedEnvironmentRequestAuditLogEvent(HttpServletRequest request, String errorMessage) {
        // Only the request type and the servlet's remote address are known here, so the other
        // columns come from the builder's defaults. The null status logs as ERROR.
        this.request = new ConnectedEnvironmentRequestBuilder()
                .setStatus(null)
                .setRequestType(ConnectedEnvironmentRequest.RequestType.INCOMING)
                .setInitiatorIp(request.getRemoteAddr())
                .build();

        this.errorMessage = errorMessage;
    }

    public ConnectedEnvironmentRequestAuditLogEvent(ConnectedEnvironmentRequest request, String message) {
        // Replaces a null request with a default-built one, so getElements always has an object to
        // read.
        this.request = request == null ? new ConnectedEnvironmentRequestBuilder().build() : request;
        this.errorMessage = message;
    }

    public List<Object> getElements() {
        // Returns objects rather than strings; apart from the status, the id, dates and request
        // type are left unconverted.
        String status = request.getStatus() == null ? ERROR_STATUS : request.getStatus().toString();

        return Arrays.asList(
                status,
                request.getId(),
                request.getName(),
                request.getUrl(),
                request.getRequestType(),
                request.getInitiatedDate(),
                request.getInitiatorName(),
                request.getInitiatorUsername(),
                request.getInitiatorIp(),
                request.getApproverName(),
                request.getApproverUsername(),
                request.getApproverIp(),
                request.getDecisionDate(),
                request.getExpirationDate(),
                errorMessage);
    }
}
