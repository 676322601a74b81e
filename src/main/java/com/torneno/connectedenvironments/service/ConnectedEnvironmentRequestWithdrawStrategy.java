/*
 * Withdraws a connected environment request by sending the WITHDRAWN status to the remote
 * environment through the shared update requestor, then settling the local record from the reply.
 * A request manager built over the same service provider checks for timeouts and marks requests as
 * timed out or denied. The local record is deleted on success or on a propagated exception. It is
 * kept when the request timed out or the remote side answers 400 or 404.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.EnvironmentRequestNotFoundException;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyPair;

import static org.apache.http.HttpStatus.SC_BAD_REQUEST;
import static org.apache.http.HttpStatus.SC_NOT_FOUND;

public class ConnectedEnvironmentRequestWithdrawStrategy implements ConnectedEnvironmentsRequestUpdateStrategy {

    private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;
    private final ConnectedEnvironmentUpdateRequestor baseRequestor;
    private final ConnectedEnvironmentsRequestManager requestManager;

    public ConnectedEnvironmentRequestWithdrawStrategy(ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider,
                                                        ConnectedEnvironmentUpdateRequestor baseRequestor) {
        this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
        this.baseRequestor = baseRequestor;
        // Built here rather than injected, so it always uses this strategy's service provider.
        this.requestManager = new ConnectedEnvironmentsRequestManager(connectedEnvironmentsServiceProvider);
    }

    public VerificationResponse update(long id, KeyPair keys) throws IOException, URISyntaxException, EnvironmentRequestNotFoundException {
        ConnectedEnvironmentRequestDao dao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentRequestDao();
        ConnectedEnvironmentRequest.Status status = ConnectedEnvironmentRequest.Status.WITHDRAWN;
        boolean shouldDeleteRequest = true;
        // This check runs before any remote call, and its early return is outside the try block,
        // so the finally deletion does not run and the timed-out request stays stored.
        if (requestManager.isRequestTimedOut(id)) {
            requestManager.timeOutRequestAndLog(id);
            return ConnectedEnvironmentsRequestManager.timedOutRequestResponse();
        }
        try {
            VerificationResponse verificationResponse = baseRequestor.sendRequestUpdate(id, keys, status);
            // A 400 reply is handled like a timeout: the request is marked timed out and kept
            // rather than deleted.
            if (SC_BAD_REQUEST == verificationResponse.getStatusCode()) {
                requestManager.timeOutRequestAndLog(id);
                shouldDeleteRequest = false;
                return ConnectedEnvironmentsRequestManager.timedOutRequestResponse();
            }
            if (SC_NOT_FOUND == verificationResponse.getStatusCode()) {
                // The remote side has no matching request: keep it locally, marked as denied
                requestManager.markRequestDenied(id);
                shouldDeleteRequest = false;
                return verificationResponse;
            }
            // The WITHDRAWN status, decision date and approver details are saved first, and then
            // the finally block deletes the same row, so what remains is the audit log entry.
            baseRequestor.setRequestAndUpdate(id, status);
            return verificationResponse;
        } finally {
            // Still true when sendRequestUpdate throws an IOException or URISyntaxException, so
            // the row is deleted before the exception propagates.
            if (shouldDeleteRequest) {
                dao.delete(id);
            }
        }
    }
}
