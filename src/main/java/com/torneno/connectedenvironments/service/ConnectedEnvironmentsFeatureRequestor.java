/*
 * Sends authenticated requests from this environment to a feature endpoint on a connected
 * environment. Both public entry points share one helper and differ only in whether a timeout is
 * forwarded. The helper refuses disabled environments except for feature registry calls and builds
 * a JWT from this environment's identity. It then sends the request to the environment's
 * connected-environments path and passes the response token and status to the admin service.
 * Feature requests are audit-logged before and after the call. Socket timeouts and other I/O or
 * URI failures are rethrown as the module's own exceptions.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsClient;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServlet;
import com.torneno.connectedenvironments.EnvironmentCommunicationException;
import com.torneno.connectedenvironments.EnvironmentDisabledException;
import com.torneno.connectedenvironments.EnvironmentTimeoutException;
import com.torneno.connectedenvironments.handler.FeatureRegistryHandler;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureHandlerAuditLogger;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Class that takes a feature name and a body and optionally a timeout.  It handles the JWT creation and auth validation along
 * with request logging.
 *
 * The makeFeatureRequest call is expected to be made with:
 *  - feature: the feature to call under the /devops-infrastructure/ endpoint
 *  - subPath: path to hit off of the /devops-infrastructure/{feature} endpoint
 *  - body (HttpEntity form): The contents of the request to send in a HttpEntity format
 *  - timeout override: Optional timeout override for the request call.
 */
public class ConnectedEnvironmentsFeatureRequestor {
    private final ConnectedEnvironmentsClient connectedEnvironmentsClient;
    private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;
    private final ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService;

    public ConnectedEnvironmentsFeatureRequestor(
            ConnectedEnvironmentsClient connectedEnvironmentsClient,
            ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider,
            ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService
    )
    {
        this.connectedEnvironmentsClient = connectedEnvironmentsClient;
        this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
        this.connectedEnvironmentsAdminService = connectedEnvironmentsAdminService;
    }

    /**
     * Same as makeFeatureRequest, except that the given timeout is forwarded to the client.
     */
    public HttpResponse makeFeatureRequestWithCustomTimeout(ConnectedEnvironment ce, String feature, String subPath, HttpEntity payload, int timeout, KeyPair keys)
            throws EnvironmentCommunicationException, EnvironmentDisabledException
    {
        return makeFeatureRequestHelper(ce, feature, subPath, payload, timeout, keys);
    }

    public HttpResponse makeFeatureRequest(ConnectedEnvironment ce, String feature, String subPath, HttpEntity payload, KeyPair keys)
            throws EnvironmentCommunicationException, EnvironmentDisabledException
    {
        return makeFeatureRequestHelper(ce, feature, subPath, payload, null, keys);
    }

    private HttpResponse makeFeatureRequestHelper(ConnectedEnvironment ce, String feature, String subPath, HttpEntity payload, Integer timeout, KeyPair keys)
            throws EnvironmentDisabledException, EnvironmentCommunicationException
    {
        boolean isPingForFeatures = FeatureRegistryHandler.HANDLER_NAME.equals(feature);
        // Feature registry calls go through even to disabled environments; every other feature
        // needs the environment enabled. A disabled environment with a registry call proceeds,
        // while a disabled environment with any other feature throws.
        if (!(isPingForFeatures || ce.isEnabled()))
        {
            throw new EnvironmentDisabledException("Environment is connected, but disabled.");
        }

        // The JWT is built before the try, so a failure while building it is not wrapped into a
        // communication exception.
        String jwt = makeFeatureJwt(ce, keys);
        try
        {
            boolean featureRequest = DevOpsInfrastructureHandlerAuditLogger.isFeatureRequest(feature);
            if(featureRequest)
            {
                DevOpsInfrastructureHandlerAuditLogger.logOutgoingBefore(feature, subPath, ce);
            }

            // A null timeout, as passed by makeFeatureRequest, becomes an empty Optional and
            // leaves the timeout to the client.
            Optional<Integer> timeoutOptional = timeout == null ? Optional.empty() : Optional.of(timeout);
            // The target is the environment's base URL plus the connected-environments servlet
            // path, with the feature and sub-path passed to the client separately.
            HttpResponse httpResponse = connectedEnvironmentsClient.sendRequest(ce.getUrl() + ConnectedEnvironmentsServlet.CONNECTED_ENVIRONMENTS_PATH, feature, subPath, payload, timeoutOptional, JwtUtils.createHeadersWithJwtAuth(jwt));

            Optional<String> responseToken = JwtUtils.getResponseToken(httpResponse);
            // Runs for every response that arrives, whatever its status, so environment info is
            // also synchronized from error responses. It does not run when sending throws.
            connectedEnvironmentsAdminService.synchronizeEnvironmentInfoFromResponse(ce.getId(), responseToken, httpResponse.getStatusLine().getStatusCode());

            if(featureRequest)
            {
                // Skipped when sending throws, so an audited request that fails has only a before
                // entry.
                DevOpsInfrastructureHandlerAuditLogger.logOutgoingAfter(feature, subPath, ce, httpResponse);
            }
            return httpResponse;
        }
        catch (SocketTimeoutException e)
        {
            // Problem when making the request: timed out before it got a response.
            throw new EnvironmentTimeoutException(e);
        }
        catch  (URISyntaxException | IOException e)
        {
            // SocketTimeoutException is an IOException, so its clause must come first for timeouts
            // to get their own exception type. Every other I/O or URI failure lands here.
            throw new EnvironmentCommunicationException(e);
        }
    }

    /**
     * Builds the outgoing token from this environment's local URL, name and username, taken from
     * the service provider's authentication info, together with the target environment and the key
     * pair.
     */
    private String makeFeatureJwt(ConnectedEnvironment ce, KeyPair keys)
    {
        AuthenticationInfoProvider authenticationInfoProvider = connectedEnvironmentsServiceProvider.getAuthenticationInfoProvider();
        String myBaseUrl = authenticationInfoProvider.getLocalUrl();
        String myName = authenticationInfoProvider.getLocalName();
        String myUsername = authenticationInfoProvider.getUsername();

        return JwtUtils.fromConnectedEnvironment(ce, myBaseUrl, myName, myUsername, keys);
    }

}
