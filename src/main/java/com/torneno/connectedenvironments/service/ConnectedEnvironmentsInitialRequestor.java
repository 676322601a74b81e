/*
 * Makes the first connection request to another environment and records its outcome locally. A
 * request is built for the target URL and signed into a JWT with this environment's base URI and
 * site name. It is sent only if no pending request to that URL exists. The response must be 202
 * Accepted and carry a public key; only then is the request stored, audit-logged and the remote
 * key saved under the URL, so a rejected response leaves nothing stored. Remote reports of
 * duplicate pending requests become DuplicateRequestException with a validation message key, and
 * other failures become EnvironmentConnectionException.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.ConnectedEnvironmentsClient;
import com.torneno.connectedenvironments.KeyUtils;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureAuditLogger;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentPublicKeyDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.connectedenvironments.request.DuplicateRequestException;
import com.torneno.connectedenvironments.request.EnvironmentConnectionException;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Optional;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.log4j.Logger;

public class ConnectedEnvironmentsInitialRequestor
{
    private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentsInitialRequestor.class);
    /**
     * Response header in which the recipient states why it refused the request; its value is
     * compared against the request controller's error constants.
     */
    private static final String REQUEST_ERROR_HEADER_KEY = "Request-Error";
    private final ConnectedEnvironmentsRequestFactory requestFactory;
    private final ConnectedEnvironmentRequestMessenger requestMessenger;
    private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;

    public ConnectedEnvironmentsInitialRequestor(ConnectedEnvironmentsClient connectedEnvironmentsClient, ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider)
    {
        requestFactory = new ConnectedEnvironmentsRequestFactory(connectedEnvironmentsServiceProvider);
        requestMessenger = new ConnectedEnvironmentRequestMessenger(connectedEnvironmentsClient);
        this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
    }

    /**
      * Send a request (to establish connection) to the given URL and process its response
      *
     * @throws EnvironmentConnectionException the response is not accepted or carries no public key
     * @throws DuplicateRequestException a pending request between the environments already exists
     * @throws IOException request fails or its entity content cannot be read
     * @throws URISyntaxException handling errors after a request is made
     */
    public synchronized VerificationResponse sendInitialRequestAndProcessResponse(String url, KeyPair keys) throws IOException, URISyntaxException,  EnvironmentConnectionException, DuplicateRequestException
    {
        // Built and signed before the pending check, but not saved until the response has been
        // validated.
        ConnectedEnvironmentRequest storedRequest = requestFactory.buildInitialRequest(url);
        String jwt = buildJwt(storedRequest, keys);

        ConnectedEnvironmentRequestDao requestDao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentRequestDao();
        // Checked before sending, so a known pending request to this URL stops the call without
        // any network traffic. Because the method is synchronized on this instance, two calls
        // through it cannot both pass this check before either one stores its request.
        ConnectedEnvironmentUrlValidationUtil.throwIfExistingPendingRequest(url, requestDao);

        HttpResponse httpResponse = requestMessenger.sendRequest(storedRequest.getUrl(), jwt);
        // The key is read from the response body whatever the status; whether it is present feeds
        // the acceptance check below.
        Optional<PublicKey> optionalPublicKey = KeyUtils.readPublicKey(httpResponse.getEntity().getContent());

        // Throws unless the status is 202 and a key was read, so every later line runs only for an
        // accepted response.
        VerificationResponse verificationResponse = logAndCreateResponse(httpResponse, url, optionalPublicKey.isPresent());
        storeRequest(requestDao, storedRequest);

        DevOpsInfrastructureAuditLogger.logRequest(storedRequest);
        // get() cannot fail here, because reaching this line requires the key to be present. The
        // key is stored under the caller's url argument.
        storePublicKey(url, optionalPublicKey.get());
        return verificationResponse;
    }

    /**
     * Uses this environment's base URI from the suite configuration and its site name from the
     * branding configuration.
     */
    public String buildJwt(ConnectedEnvironmentRequest storedRequest, KeyPair keys)
    {
        // the base uri of the environment calling connect - "this" environment
        final SuiteConfiguration configuration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
        final String myBaseUrl = configuration.getBaseUri();
        final String myName = connectedEnvironmentsServiceProvider.getCustomBrandingConfiguration().getSitename();

        return JwtUtils.buildInitialOutgoingRequestJwt(storedRequest, myBaseUrl, myName, keys);
    }

    /**
     * Saves the request after clearing dismissible requests for the same URL. The pending-request
     * check runs again here, unless the URL is this environment's own base URI, in which case it
     * is skipped.
     */
    public void storeRequest(ConnectedEnvironmentRequestDao requestDao, ConnectedEnvironmentRequest request)
            throws DuplicateRequestException, URISyntaxException
    {
        String currentEnvironmentUri = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getBaseUri();
        boolean isSelfConnection = ConnectedEnvironmentUrlValidationUtil.isSelfConnection(currentEnvironmentUri, request.getUrl());
        if (!isSelfConnection)
        {
            ConnectedEnvironmentUrlValidationUtil.throwIfExistingPendingRequest(request.getUrl(), requestDao);
        }

        // Runs before create, so the removal cannot touch the request about to be saved.
        ConnectedEnvironmentsRequestManager.removeDismissibleRequests(requestDao, request.getUrl());

        requestDao.create(request);
    }

    private void storePublicKey(String url, PublicKey key)
    {
        ConnectedEnvironmentPublicKeyDao publicKeyDao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentPublicKeyDao();
        publicKeyDao.storeKeyForUrl(url, key);
    }

    /**
     * Logs the response information and builds the response for an accepted request that returned a public key.
     * @throws EnvironmentConnectionException the response is not accepted or carries no public key
     * @throws DuplicateRequestException the recipient reports a pending request between the environments
     */
    private VerificationResponse logAndCreateResponse(HttpResponse httpResponse, String url, boolean publicKeyIsPresent) throws EnvironmentConnectionException, DuplicateRequestException
    {
        VerificationResponse.Builder builder = VerificationResponse.builder();

        StatusLine statusLine = httpResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        // Stays empty when the header is absent, so neither duplicate branch can match and a 400
        // falls through to the generic error.
        String requestError = "";
        if (httpResponse.containsHeader(REQUEST_ERROR_HEADER_KEY))
        {
            requestError = httpResponse.getFirstHeader(REQUEST_ERROR_HEADER_KEY).getValue();
        }

        // A 202 without a key is not accepted here; it reaches the final branch and throws with
        // the reason phrase and 202.
        if ((statusCode == HttpStatus.SC_ACCEPTED) && publicKeyIsPresent)
        {
            LOG.debug("No error and public key is present.");
            builder.statusCode(statusCode);
            return builder.build();
        }
        else if (statusCode == HttpStatus.SC_BAD_REQUEST && ConnectedEnvironmentsRequestController.EXISTING_PENDING_OUTGOING_REQUEST_ERROR.equals(requestError))
        {
            // The recipient reports a pending outgoing request from its own side, which is a
            // pending incoming request here, hence the incoming validation key.
            LOG.debug("You have already received a pending request to connect with this environment: " + url);
            throw new DuplicateRequestException(ConnectedEnvironmentUrlValidationUtil.VALIDATION_MESSAGE_KEY_BASE_PATH + ConnectedEnvironmentUrlValidationUtil.PENDING_INCOMING_REQUEST_VALIDATION_PATH);
        }
        else if (statusCode == HttpStatus.SC_BAD_REQUEST && ConnectedEnvironmentsRequestController.EXISTING_PENDING_INCOMING_REQUEST_ERROR.equals(requestError))
        {
            // Mirror case: the recipient holds a pending incoming request, meaning this
            // environment has already sent one.
            LOG.debug("You have already sent a pending request to connect with this environment: " + url);
            throw new DuplicateRequestException(ConnectedEnvironmentUrlValidationUtil.VALIDATION_MESSAGE_KEY_BASE_PATH + ConnectedEnvironmentUrlValidationUtil.PENDING_OUTGOING_REQUEST_VALIDATION_PATH);
        }
        else
        {
            LOG.debug("Response error: " + statusLine.getReasonPhrase() + " Status: " + statusCode);

            if (!publicKeyIsPresent)
            {
                LOG.debug("Public key not present");
            }

            // Covers every other status, including a 400 with an unrecognized error header and a
            // 202 that lacks a key.
            throw new EnvironmentConnectionException(statusLine.getReasonPhrase(), statusCode);
        }
    }
}
