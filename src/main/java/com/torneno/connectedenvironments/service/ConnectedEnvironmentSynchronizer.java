/*
 * Brings the local record of a connected environment in line with what the remote side reports.
 * Input arrives either as an authenticated context or as a raw response made of a token string and
 * an HTTP status. Both paths reload the environment through the connection manager and apply the
 * token's name and request-status claims in updateEnvironment. With no token, a 403 reply, or a
 * 404 for an environment not last bootstrapped, marks the environment as disabled remotely.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationException;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.securetoken.Token;

import java.util.Optional;

import org.apache.log4j.Logger;

import static org.apache.http.HttpStatus.SC_FORBIDDEN;
import static org.apache.http.HttpStatus.SC_NOT_FOUND;

public class ConnectedEnvironmentSynchronizer {

    private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentSynchronizer.class);

    private final ConnectedEnvironmentAuthenticationContextFactory authenticationContextFactory;
    private final ConnectedEnvironmentsConnectionManager connectionManager;

    public ConnectedEnvironmentSynchronizer(ConnectedEnvironmentAuthenticationContextFactory authenticationContextFactory,
                                            ConnectedEnvironmentsConnectionManager connectionManager) {
        this.authenticationContextFactory = authenticationContextFactory;
        this.connectionManager = connectionManager;
    }

    public void synchronizeEnvironmentInfo(ConnectedEnvironmentAuthenticationContext authenticationContext) {
        // Contexts without a connected environment are ignored, and the environment is reloaded by
        // id, so updates start from the record the connection manager returns.
        if (authenticationContext.getConnectedEnvironment() != null) {
            ConnectedEnvironment connectedEnvironment = connectionManager.getEnvironment(authenticationContext.getConnectedEnvironment().getId());
            updateEnvironment(connectedEnvironment, authenticationContext.getToken());
        }
    }

    public void synchronizeEnvironmentInfoFromResponse(long connectedEnvironmentId, Optional<String> tokenString, int httpStatusCode) {
        ConnectedEnvironment connectedEnvironment = connectionManager.getEnvironment(connectedEnvironmentId);

        updateEnvironmentInfoFromResponse(connectedEnvironment, tokenString, httpStatusCode);
    }

    private void updateEnvironmentInfoFromResponse(ConnectedEnvironment connectedEnvironment, Optional<String> tokenString, int httpStatusCode) {
        // A present token takes priority over the status code, so even a 403 that comes with a
        // token is handled only through the token's claims.
        if (tokenString.isPresent()) {
            try {
                ConnectedEnvironmentAuthenticationContext authenticationContext = authenticationContextFactory.createAuthenticationContext(tokenString.get(), false, null);
                updateEnvironment(connectedEnvironment, authenticationContext.getToken());
            } catch (ConnectedEnvironmentAuthenticationException e) {
                LOG.warn("Invalid token for environment update");
            }
        } else if (httpStatusCode == SC_FORBIDDEN) {
            markRemoteDisabled(connectedEnvironment, httpStatusCode);
        } else if (httpStatusCode == SC_NOT_FOUND && connectedEnvironment.getLastActionType() != ConnectedEnvironment.ActionType.BOOTSTRAPPED) {
            markRemoteDisabled(connectedEnvironment, httpStatusCode);
        }
    }

    private void markRemoteDisabled(ConnectedEnvironment connectedEnvironment, int httpStatusCode) {
        // The error is logged only on the change from enabled, with a new Throwable so the calling
        // stack is printed, so repeated 403 replies log it once. The status update below still
        // runs every time.
        if (connectedEnvironment.isRemoteEnabled()) {
            LOG.error(String.format("Marking Connected Environment (%d) as disabled on the remote side due to a %d return status from it", connectedEnvironment.getId(),
                    httpStatusCode), new Throwable());
        }
        connectionManager.updateEnvironmentRemoteStatus(false, connectedEnvironment, null);
    }

    private void updateEnvironment(ConnectedEnvironment connectedEnvironment, Token jwt) {
        String currentName = jwt.getStringClaim(JwtUtils.NAME);
        String status = jwt.getStringClaim(JwtUtils.REQUEST_STATUS);

        // Names are compared ignoring case, so a claim that differs only in letter case does not
        // rename the environment, and a missing name claim leaves it as it is.
        if (currentName != null && !currentName.equalsIgnoreCase(connectedEnvironment.getName())) {
            connectionManager.updateEnvironmentName(currentName, connectedEnvironment);
        }
        // Only ENABLED and DISABLED, matched ignoring case, change the remote status; any other
        // non-empty value is ignored.
        if (!Strings.isNullOrEmpty(status)) {
            if (status.equalsIgnoreCase(ConnectedEnvironmentRequest.Status.ENABLED.toString())) {
                connectionManager.updateEnvironmentRemoteStatus(true, connectedEnvironment, null);
            } else if (status.equalsIgnoreCase(ConnectedEnvironmentRequest.Status.DISABLED.toString())) {
                connectionManager.updateEnvironmentRemoteStatus(false, connectedEnvironment, null);
            }
        }
    }
}
