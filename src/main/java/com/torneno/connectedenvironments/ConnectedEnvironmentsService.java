package com.torneno.connectedenvironments;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.type.cdt.ConnectedEnvironmentDto;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * connectedEnvironmentId values are cache object ids. Feature-request variants differ only in
 * timeout: default, caller-given or maximum.
 */
public interface ConnectedEnvironmentsService {

  /**
   *
   * @return list containing all cached environments
   */
  List<ConnectedEnvironmentDto> getEnvironments();

  /**
   * Gets all environments that have the connected system enabled and verified
   * @param feature the feature to look for
   * @return list of all cached environments that have the feature and provide their endpoints.
   * @throws EnvironmentException
   */
  List<ConnectedEnvironmentDto> getEnvironmentsWithFeature(String feature) throws EnvironmentException;

  /**
   * Gets the stringified JSON features of a given connected environment
   * @param connectedEnvironmentId cacheServiceObjectId corresponding to the environment.
   * @return list of capabilities, where the first item is the outward facing feature, and all subsequent items are capabilities as Strings as
   * encoded by the remote endpoint.
   * @throws EnvironmentException
   */
  List<String> getEnvironmentFeatures(Long connectedEnvironmentId) throws EnvironmentException;

  /**
   * Fetches any capabilities a remote instance has specified for the given feature.
   * @param connectedEnvironmentId cacheServiceObjectId corresponding to the environment.
   * @param feature the feature in question.
   * @return A list of the capabilities, as encoded by the remote endpoint. If the feature doesn't exist,
   * if there are no capabilities listed, or if there is an issue fetching or decoding the feature data, the list will be empty. The list will be unordered.
   * @throws EnvironmentException
   */
  List<String> getEnvironmentFeatureCapabilities(Long connectedEnvironmentId, String feature) throws EnvironmentException;

  /**
   * Make request to the environment specified by the connected enviroment id. Timeouts may be greater than the cache
   * last checked value, but should be well less than request lifetime.
   *
   * @param connectedEnvironmentId cacheServiceObjectId corresponding to the environment.
   * @param payload                the payload to send
   * @return the HttpResponse if obtained
   */
  HttpResponse makeFeatureRequestWithCustomTimeout(
      final Long connectedEnvironmentId,
      final String feature,
      final HttpEntity payload,
      final int timeoutMillis
  )
      throws EnvironmentException;

  /**
   * Makes a request to a connected environment using the maximum timeout in ms
   */
  HttpResponse makeFeatureRequestWithMaximumTimeout(
      final Long connectedEnvironmentId,
      final String feature,
      final HttpEntity payload
  )
      throws EnvironmentException;

  /**
   * Make request to the environment specified by the connected enviroment id using the default timeout for most features
   *
   * @param connectedEnvironmentId cacheServiceObjectId corresponding to the environment.
   * @param payload                the payload to send
   * @return the HttpResponse if obtained
   */
  HttpResponse makeFeatureRequest(
      final Long connectedEnvironmentId,
      final String feature,
      final HttpEntity payload
  )
      throws EnvironmentException;

  /**
   * Make request to the environment specified by the connected enviroment id using the default timeout for most features
   *
   * @param connectedEnvironmentId cacheServiceObjectId corresponding to the environment.
   * @param payload                the payload to send
   * @return the HttpResponse if obtained
   */
  HttpResponse makeFeatureRequest(
      final Long connectedEnvironmentId,
      final String feature,
      final String subPath,
      final HttpEntity payload
  )
      throws EnvironmentException;

  /**
   * Looks up by base URL rather than id and answers with a boolean instead of throwing.
   */
  boolean isEnvironmentEnabled(final String baseUrl);

  /**
   *
   * @return the cached connected environment with the matching ID
   * @throws EnvironmentException if we can't find a connected environment with the given ID
   */
  ConnectedEnvironment getConnectedEnvironment(Long connectedEnvironmentId) throws EnvironmentException;

  /**
   * Keyed by id and declares EnvironmentException, unlike the URL-based isEnvironmentEnabled.
   */
  boolean isFeatureEnabledOnEnvironment(Long connectedEnvironmentId, String feature) throws EnvironmentException;

  /**
   * Gets connected feature with given connected environment id and synchronizes it against the remote endpoint to fetch any updated information.
   * @param connectedEnvironmentId
   * @return the remote feature information, not normalized at all
   * @throws EnvironmentException
   */
  List<String> pingEnvironment(Long connectedEnvironmentId) throws EnvironmentException;
}
