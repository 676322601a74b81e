/*
 * Sends a status change for a stored connected environment request to the remote environment and
 * records the outcome locally. sendRequestUpdate builds the updated request, signs it into a JWT
 * carrying the local URL and name, and posts it. It then turns the reply into a
 * VerificationResponse, and a reply counts as success only when it is 202 Accepted and its body
 * yields a public key. The setRequest methods stamp the local record with the status, the current
 * date and the acting user's details, write an audit entry, and then either persist or delete it.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.ConnectedEnvironmentsClient;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.connectedenvironments.handler.ConnectionRequestHandler;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureAuditLogger;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.connectedenvironments.request.EnvironmentConnectionException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Optional;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

import static com.torneno.connectedenvironments.KeyUtils.readPublicKey;
import static com.torneno.connectedenvironments.VerificationResponse.builder;
import static com.torneno.connectedenvironments.logging.ConnectedEnvironmentsProductMetricsLogger.logRequestEventError;
import static com.torneno.connectedenvironments.logging.ConnectedEnvironmentsProductMetricsLogger.logRequestEventSuccess;
import static com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.RequestType.INCOMING;
import static com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.RequestType.OUTGOING;
import static java.lang.String.format;
import static org.apache.http.HttpStatus.SC_ACCEPTED;

public class ConnectedEnvironmentUpdateRequestor {
    private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentUpdateRequestor.class);

    /**
     * Fallback error text used when a failing reply has no error header.
     */
    private static final String INVALID_RESPONSE_ERROR = "Service did not return a valid public key";

    private final ConnectedEnvironmentsRequestFactory requestFactory;
    private final ConnectedEnvironmentRequestMessenger requestMessenger;
    final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;

    public ConnectedEnvironmentUpdateRequestor(ConnectedEnvironmentsClient connectedEnvironmentsClient,
                                               ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider) {
        this.requestFactory = new ConnectedEnvironmentsRequestFactory(connectedEnvironmentsServiceProvider);
        this.requestMessenger = new ConnectedEnvironmentRequestMessenger(connectedEnvironmentsClient);
        this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
    }

    public VerificationResponse sendRequestUpdate(long id, KeyPair keys,
                                                  ConnectedEnvironmentRequest.Status status) throws IOException, URISyntaxException {
        // Built before the try block, so a failure here escapes without the audit and error-metric
        // logging in finally.
        ConnectedEnvironmentRequest storedRequest = requestFactory.buildUpdatedRequest(id, status);
        String errorMessage = null;
        boolean error = false;

        try {
            String jwt = buildJwt(storedRequest, status, keys);
            HttpResponse httpResponse = requestMessenger.sendRequest(storedRequest.getUrl(), jwt);

            // The body is read for a public key before the status is examined, so an error reply's
            // body is read here too.
            Optional<PublicKey> optionalPublicKey = readPublicKey(httpResponse.getEntity().getContent());

            return logAndCreateResponse(httpResponse, optionalPublicKey.isPresent(), status);
        } catch (IOException | URISyntaxException e) {
            error = true;
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            // Uses the innermost cause's message, falling back to the exception's own message when
            // there is no nested cause.
            errorMessage = rootCause == null ? e.getMessage() : rootCause.getMessage();
            // IO and URI failures are rethrown after the finally block logs them, while connection
            // failures below become an error response instead.
            throw e;
        } catch (EnvironmentConnectionException e) {
            error = true;
            errorMessage = e.getMessage();

            // The remote side's not-found message for either request type is recognised by exact
            // match and gets a suffix, so the message says it refers to the neighbouring
            // environment rather than this one.
            if (format(ConnectedEnvironmentsRequestUpdateController.REQUEST_NOT_FOUND_MESSAGE, OUTGOING.toString()).equals(errorMessage) ||
                    format(ConnectedEnvironmentsRequestUpdateController.REQUEST_NOT_FOUND_MESSAGE, INCOMING.toString()).equals(errorMessage)) {
                errorMessage = errorMessage + " in neighboring environment";
            }

            // The remote status code is passed through, which is how callers such as the withdraw
            // strategy receive 400 or 404.
            return builder().errorMessage(errorMessage).statusCode(e.getStatusCode()).build();
        } finally {
            if (error) {
                DevOpsInfrastructureAuditLogger.logRequestErrorForUrl(storedRequest.getUrl(), errorMessage, OUTGOING);
                logRequestEventError(status);
            }
        }
    }

    private String buildJwt(ConnectedEnvironmentRequest storedRequest, ConnectedEnvironmentRequest.Status status, KeyPair keys) {
        AuthenticationInfoProvider authenticationInfoProvider = connectedEnvironmentsServiceProvider.getAuthenticationInfoProvider();
        String myBaseUrl = authenticationInfoProvider.getLocalUrl();
        String myName = authenticationInfoProvider.getLocalName();
        return JwtUtils.buildUpdateRequestJwt(storedRequest, myBaseUrl, myName, keys, status);
    }

    private VerificationResponse logAndCreateResponse(HttpResponse httpResponse, boolean publicKeyIsPresent, ConnectedEnvironmentRequest.Status status) throws EnvironmentConnectionException {
        VerificationResponse.Builder builder = builder();
        int statusCode = httpResponse.getStatusLine().getStatusCode();

        // For example, a 200 reply with a valid key, or a 202 reply without one, goes to the error
        // path below.
        if(statusCode == SC_ACCEPTED && publicKeyIsPresent) {
            LOG.debug("No error and public key is present.");
            logRequestEventSuccess(status);
            builder.statusCode(statusCode);
            return builder.build();
        }

        // The error metric is counted by the caller's finally block.
        Header errorHeader = httpResponse.getFirstHeader(ConnectionRequestHandler.REQUEST_ERROR_HEADER);
        // The remote error header is used over the generic message, and the thrown exception is
        // caught in sendRequestUpdate and becomes an error response.
        String errorMessage = errorHeader != null ? errorHeader.getValue() : INVALID_RESPONSE_ERROR;
        LOG.debug("Response error: " + errorMessage);

        throw new EnvironmentConnectionException(errorMessage, statusCode);
    }

    public ConnectedEnvironmentRequest setRequestAndUpdate(long id, ConnectedEnvironmentRequest.Status status) {
        ConnectedEnvironmentRequestDao requestDao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentRequestDao();
        ConnectedEnvironmentRequest request = setRequestFieldsAndLog(id, status);
        // Returns what createOrUpdate returns, not the instance modified above.
        return requestDao.createOrUpdate(request);
    }

    /**
     * The fields set here are never saved, because the request is deleted right after, so they
     * survive only in the audit log entry.
     */
    public void setRequestAndDelete(long id, ConnectedEnvironmentRequest.Status status) {
        setRequestFieldsAndLog(id, status);
        connectedEnvironmentsServiceProvider.getConnectedEnvironmentRequestDao().delete(id);
    }

    public ConnectedEnvironmentRequest setRequestFieldsAndLog(long id, ConnectedEnvironmentRequest.Status status) {
        ConnectedEnvironmentRequestDao requestDao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentRequestDao();
        AuthenticationInfoProvider authenticationInfoProvider = connectedEnvironmentsServiceProvider.getAuthenticationInfoProvider();

        // Loads the stored request, then overwrites its status, decision date and approver name,
        // username and IP on that instance without saving them here.
        ConnectedEnvironmentRequest request = requestDao.get(id);
        request.setStatus(status);
        request.setDecisionDate(ConnectedEnvironmentPersistenceUtil.getDateNow());
        request.setApproverName(authenticationInfoProvider.getUserDisplayName());
        request.setApproverUsername(authenticationInfoProvider.getUsername());
        request.setApproverIp(authenticationInfoProvider.getIpAddress());
        // The audit entry is written from the modified instance, so it records the new status even
        // when the caller deletes the row afterwards.
        DevOpsInfrastructureAuditLogger.logRequest(request);
        return request;
    }
}
