/*
 * Denies a pending connection request, telling the remote environment and then recording the
 * denial locally. A locally expired request is timed out and answered with a canned response
 * before any remote call. A remote reply saying the request timed out or no longer exists ends the
 * call after the matching local update, without recording the denial.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.EnvironmentRequestNotFoundException;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyPair;

import org.apache.log4j.Logger;

public class ConnectedEnvironmentRequestDenyStrategy implements ConnectedEnvironmentsRequestUpdateStrategy {
    private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentRequestDenyStrategy.class);
    private static final String CONNECTION_ERROR_MESSAGE = "Connection error";

    private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;
    private final ConnectedEnvironmentUpdateRequestor baseRequestor;
    private final ConnectedEnvironmentsRequestManager requestManager;

    public ConnectedEnvironmentRequestDenyStrategy(ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider,
            ConnectedEnvironmentUpdateRequestor baseRequestor) {
        this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
        this.baseRequestor = baseRequestor;
        this.requestManager = new ConnectedEnvironmentsRequestManager(connectedEnvironmentsServiceProvider);
    }

    @Override
    public VerificationResponse update(long id, KeyPair keys) throws EnvironmentRequestNotFoundException {
        LOG.debug("Sending deny connection request");
        ConnectedEnvironmentRequest.Status status = ConnectedEnvironmentRequest.Status.DENIED;
        VerificationResponse verificationResponse;

        if (requestManager.isRequestTimedOut(id)) {
            requestManager.timeOutRequestAndLog(id);
            return ConnectedEnvironmentsRequestManager.timedOutRequestResponse();
        }

        // Network and URI failures are caught so an unreachable remote does not block the denial.
        // The response becomes a 503 with "Connection error", and the request is still marked
        // denied and deleted below.
        try {
            verificationResponse = baseRequestor.sendRequestUpdate(id, keys, status);
            if (ConnectedEnvironmentsAdminServiceImpl.TIMED_OUT_REQUEST_STATUS_CODE == verificationResponse.getStatusCode()) {
                requestManager.timeOutRequestAndLog(id);
                return ConnectedEnvironmentsRequestManager.timedOutRequestResponse();
            } else if (ConnectedEnvironmentsAdminServiceImpl.REQUEST_NOT_FOUND_STATUS_CODE == verificationResponse.getStatusCode()) {
                requestManager.markRequestWithdrawn(id);
                return verificationResponse;
            }
        } catch (IOException | URISyntaxException ex) {
            verificationResponse = VerificationResponse.builder()
                    .errorMessage(CONNECTION_ERROR_MESSAGE)
                    .statusCode(503)
                    .build();
        }
        // This is reached after a connection failure and for any remote reply other than timed-out
        // or not-found, including other error codes. Status DENIED is set and the request row is
        // removed.
        baseRequestor.setRequestAndDelete(id, status);
        return verificationResponse;
    }
}
