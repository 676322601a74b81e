/*
 * Approves a pending connection request by telling the remote environment and, if it accepts,
 * turning the local request into a connected environment. A request already past its time limit is
 * timed out locally and answered with a canned timed-out response, without any remote call.
 * Otherwise the remote reply's status code can mark the request withdrawn or timed out. A reply
 * that is not an error leads to updating the request status, creating the environment unless the
 * URL points back at this server, and deleting the request row.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.EnvironmentRequestNotFoundException;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyPair;

import org.apache.log4j.Logger;

public class ConnectedEnvironmentRequestApproveStrategy implements ConnectedEnvironmentsRequestUpdateStrategy {
    private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentRequestApproveStrategy.class);

    private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;
    private final ConnectedEnvironmentUpdateRequestor baseRequestor;
    private final ConnectedEnvironmentsRequestManager requestManager;

    public ConnectedEnvironmentRequestApproveStrategy(ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider,
            ConnectedEnvironmentUpdateRequestor baseRequestor) {
        this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
        this.baseRequestor = baseRequestor;
        this.requestManager = new ConnectedEnvironmentsRequestManager(connectedEnvironmentsServiceProvider);
    }

    @Override
    public VerificationResponse update(long id, KeyPair keys) throws IOException, URISyntaxException, EnvironmentRequestNotFoundException {
        LOG.debug("Sending approve connection request");
        ConnectedEnvironmentRequest.Status status = ConnectedEnvironmentRequest.Status.APPROVED;

        if (requestManager.isRequestTimedOut(id)) {
            requestManager.timeOutRequestAndLog(id);
            return ConnectedEnvironmentsRequestManager.timedOutRequestResponse();
        }

        // IO and URI errors from the remote call are not caught here and propagate to the caller,
        // unlike in the deny strategy.
        VerificationResponse verificationResponse = baseRequestor.sendRequestUpdate(id, keys, status);
        if (verificationResponse.getStatusCode() == ConnectedEnvironmentsAdminServiceImpl.REQUEST_NOT_FOUND_STATUS_CODE) {
            requestManager.markRequestWithdrawn(id);
        } else if (verificationResponse.getStatusCode() == ConnectedEnvironmentsAdminServiceImpl.TIMED_OUT_REQUEST_STATUS_CODE) {
            requestManager.timeOutRequestAndLog(id);
        }
        // This check is independent of the status-code handling above, so it runs after any
        // withdrawn or timed-out marking.
        if (!verificationResponse.isError()) {
            ConnectedEnvironmentRequest request = baseRequestor.setRequestAndUpdate(id, status);
            ConnectedEnvironmentDao connectedEnvironmentDao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao();
            // A request whose URL is this server's own base URI still has its request row deleted,
            // but no environment record is created for it.
            if (!isSelfConnection(request.getUrl())) {
                ConnectedEnvironmentPersistenceUtil.addConnectedEnvironment(request, connectedEnvironmentDao);
            }
            ConnectedEnvironmentRequestDao requestDao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentRequestDao();
            requestDao.delete(id);
        }
        return verificationResponse;
    }

    private boolean isSelfConnection(String requestUrl) {
        SuiteConfiguration configuration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
        try {
            return ConnectedEnvironmentUrlValidationUtil.isSelfConnection(configuration.getBaseUri(), requestUrl);
        } catch (URISyntaxException e) {
            LOG.error(e);
        }
        return false;
    }
}
