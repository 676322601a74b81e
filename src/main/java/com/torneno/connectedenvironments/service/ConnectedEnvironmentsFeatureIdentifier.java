/*
 * Finds which connected environments report a given feature, checking them in parallel on a small
 * pool that is created for each call. Each check takes the environment's feature list from a
 * per-instance cache, which falls back to a request to the environment's feature registry handler.
 * It then compares the feature names ignoring case. The cache lives as long as this object, so
 * later calls reuse lists fetched earlier. A failure on one environment counts as that environment
 * lacking the feature.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.EnvironmentCommunicationException;
import com.torneno.connectedenvironments.EnvironmentDisabledException;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.connectedenvironments.handler.FeatureRegistryHandler;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ConnectedEnvironmentsFeatureIdentifier
{
    private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentsFeatureIdentifier.class);
    private final ConnectedEnvironmentsFeatureRequestor featureRequestor;
    private static final int MAX_THREADS_FOR_CALL = 5;
    private static final int FEATURE_REQUEST_TIMEOUT = 10_000;

    /**
     * Shared by every call on this object and never reassigned after the constructor.
     */
    private ConnectedEnvironmentFeatureCache cache;

    public ConnectedEnvironmentsFeatureIdentifier(ConnectedEnvironmentsFeatureRequestor featureRequestor)
    {
        this.featureRequestor = featureRequestor;
        cache = new ConnectedEnvironmentFeatureCache();
    }

    /**
     * Returns the matching environments in the input list's order. Empty input returns at once
     * without creating a pool. On interruption or an execution failure the still-empty initial
     * list is returned, so a failure looks the same as finding no matches.
     */
    List<ConnectedEnvironment> getEnvironmentsWithFeature(String feature, List<ConnectedEnvironment> environments, KeyPair keys)
    {
        logIfAuthContextIsMissing("Before executing connected environments stream in parallel");
        int numEnvs = environments.size();
        List<ConnectedEnvironment> environmentsWithFeature = new ArrayList<>();
        if (numEnvs <= 0)
        {
            return environmentsWithFeature;
        }

        // Each parallel check runs as the calling user
        String currentUsername = SpringSecurityContextHelper.getCurrentUsername();

        // Pool size is the smaller of the environment count and the cap: 3 environments give 3
        // threads, 12 give 5.
        ForkJoinPool threadPool = new ForkJoinPool(Math.min(numEnvs, MAX_THREADS_FOR_CALL));
        try {
            environmentsWithFeature = threadPool.submit(() ->
                    environments.stream().parallel().filter(env ->
                            SpringSecurityContextHelper.runAs(currentUsername, () -> {
                                try {
                                    return isFeatureEnabledOnEnvironment(env, feature, keys);
                                } catch (EnvironmentException e) {
                                    // One failing environment is logged and counted as lacking the
                                    // feature instead of failing the whole call.
                                    LOG.warn("Error checking features for environment: " + env.getName(), e);
                                    return false;
                                }
                            })).collect(Collectors.toList())).get();
        }
        catch (InterruptedException e)
        {
            LOG.warn("Unexpected Interrupted Exception", e);
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException e)
        {
            LOG.warn("Unexpected Execution exception", e);
        }
        finally
        {
            // Each call creates its own pool, so it is shut down on every path.
            threadPool.shutdownNow();
        }
        return environmentsWithFeature;
    }

    // Returns the cached features of the environment, requesting them when not cached
    List<String> getEnvironmentFeatures(ConnectedEnvironment connectedEnvironment, KeyPair keys) throws EnvironmentException
    {
        return cache.get(connectedEnvironment.getId(), () -> requestFeatures(connectedEnvironment, keys));
    }

    /**
     * Fetches the feature list from the environment's feature registry handler with an empty
     * sub-path and body. A 200 whose body is not known to be empty is parsed as a JSON array of
     * strings. A 204, or a 200 with no entity or zero length, gives an empty list. Any other
     * status throws with the code in the message. getContentLength returns -1 when the length is
     * unknown, so such a body is still parsed.
     */
    List<String> requestFeatures (ConnectedEnvironment connectedEnvironment, KeyPair keys)
    throws EnvironmentCommunicationException, EnvironmentDisabledException
    {
        try
        {
            HttpResponse httpResponse = featureRequestor.makeFeatureRequestWithCustomTimeout(connectedEnvironment, FeatureRegistryHandler.HANDLER_NAME,
                    "",
                    new StringEntity(""), FEATURE_REQUEST_TIMEOUT, keys);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if(statusCode == 200 && httpResponse.getEntity()!= null && httpResponse.getEntity().getContentLength() != 0)
            {
                InputStream content = httpResponse.getEntity().getContent();
                InputStreamReader contentReader = new InputStreamReader(content, StandardCharsets.UTF_8);

                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(contentReader, new TypeReference<List<String>>() {});
            }
            else if (statusCode == 204 || statusCode == 200) // No features reported
            {
                return new ArrayList<>(0);
            }
            throw new EnvironmentCommunicationException("Response Code = " + statusCode);
        }
        catch (IOException e)
        {
            // Jackson parse errors are IOExceptions too, so malformed JSON also becomes a
            // communication error.
            throw new EnvironmentCommunicationException(e);
        }
    }

    /**
     * Case-insensitive: a reported "Deploy" matches a request for "deploy", and an empty list
     * gives false.
     */
    boolean isFeatureEnabledOnEnvironment(ConnectedEnvironment connectedEnvironment, String feature, KeyPair keys) throws EnvironmentException
    {
        List<String> features = getEnvironmentFeatures(connectedEnvironment, keys);
        return features.stream().anyMatch(f -> f.equalsIgnoreCase(feature));
    }

    /**
     * Only logs at error level when no authentication is set or the context cannot be read; it
     * never throws.
     */
    private void logIfAuthContextIsMissing(String prefix)
    {
        try
        {
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if(auth == null)
            {
                LOG.error(prefix + ": No auth context found" );
            }
        }
        catch (Exception e)
        {
            LOG.error(prefix + ": Failed to access the auth context", e);
        }
    }
}
