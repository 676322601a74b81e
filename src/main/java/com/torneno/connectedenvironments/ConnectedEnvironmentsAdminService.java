package com.torneno.connectedenvironments;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.request.DuplicateRequestException;
import com.torneno.connectedenvironments.request.EnvironmentConnectionException;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.ConnectedEnvironmentDto;
import com.torneno.type.cdt.ConnectedEnvironmentRequestDto;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Methods that reach a remote instance declare IOException and URISyntaxException. Local-only
 * changes declare the narrower environment exceptions.
 */
public interface ConnectedEnvironmentsAdminService {

  /**
   * Generate new keys on this instance
   */
  void initializeKeyPair();

  /**
   * Retrieve current public key
   */
  RSAPublicKey getPublicKey();

  /**
   * Fetch all outgoing environment requests.
   */
  List<ConnectedEnvironmentRequestDto> getRequests();

  /**
   * Get a list of all cached environment information.
   *
   * @return List of {@link ConnectedEnvironmentDto}
   */
  List<ConnectedEnvironmentDto> getAllEnvironments();

  /**
   * Do verification steps on incoming headers.
   *
   * @param jwtString  serialized JWT.
   * @param verifyIssuer whether the issuer must be a known, enabled connected environment
   * @param remoteIpAddress the IP address from the request
   * @return ConnectedEnvironmentAuthenticationContext
   * @throws ConnectedEnvironmentAuthenticationException
   */
  ConnectedEnvironmentAuthenticationContext createAuthenticationContext(
      String jwtString, boolean verifyIssuer, String remoteIpAddress)
      throws ConnectedEnvironmentAuthenticationException;

  /**
   * Prepare Response jwt for the remote location.
   *
   * @param connectedEnvironment  the connected environment
   */
  String createResponseToken(ConnectedEnvironmentDto connectedEnvironment);

  /**
   * Send the initial connection request to a remote address.
   *
   * @param baseUri  remote address.
   * @return a VerificationResponse object which corresponds to the remote response.
   */
  VerificationResponse sendInitialRequest(String baseUri)
      throws IOException, URISyntaxException, EnvironmentConnectionException, DuplicateRequestException;

  /**
   * Save updated request and fetch request status.
   *
   * @param authenticationContext  dto from token.
   * @return a VerificationResponse object
   */
  VerificationResponse verifyAndSaveIncomingRequest(
      ConnectedEnvironmentAuthenticationContext authenticationContext);

  /**
   * Update request and send update to remote. Update previous environment with appropriate
   * information
   *
   * @param requestId id of request to update.
   * @param status    status to update to.
   * @return a VerificationResponse object corresponding to the remote response.
   */
  VerificationResponse updateRequestAndSendUpdateToRemote(
      long requestId,
      ConnectedEnvironmentRequest.Status status)
      throws IOException, URISyntaxException, EnvironmentConnectionException, EnvironmentRequestNotFoundException;


  /**
   * Change the status from enabled to disabled or vice-versa for the given environment by
   * environment id.
   *
   * @return boolean indicating success or failure
   */
  @Deprecated
  boolean updateEnvironmentStatus(long environmentId, boolean status) throws EnvironmentException;

  /**
   * Update the environment status and enable/disable the connected system for the given environment
   * id.
   *
   * @param environmentId    id of the environment that needs update
   * @param enabled      whether the environment is enabled
   * @param canSendDirectDeployment whether direct deployments can be sent to this environment
   * @return True when successful
   */
  boolean updateEnvironmentAccessibility(Long environmentId, Boolean enabled,
      Boolean canSendDirectDeployment)
      throws EnvironmentNotFoundException;

  /**
   * Delete an environment by environment id.
   *
   * @param environmentId    id of the environment that needs update
   */
  void deleteEnvironment(long environmentId) throws EnvironmentException;

  /**
   * Returns the validation outcome as a Dictionary value instead of throwing. The locale is
   * supplied by the caller, not taken from context.
   */
  Value<Dictionary> validateNewConnectionUrl(String url, Locale i18nLocale);

  /**
   * Delete a request by ID.
   *
   * @param requestId id of request to delete
   */
  void deleteRequest(long requestId) throws EnvironmentException;

  /**
   * Import api endpoint url from the given bootstrap file if valid
   */
  Optional<String> importEnvironmentFromBootstrap(String url);

  /**
   * Sync environment information from environment id and authentication context.
   *
   * @param authenticationContext  incoming request information.
   */
  void synchronizeEnvironmentInfo(
      ConnectedEnvironmentAuthenticationContext authenticationContext);

  /**
   * Sync environment information from environment id and a synchronous response from the remote
   * endpoint. Non-synchronous responses should synchronize from the body of successful request
   * pings.
   *
   * @param environmentId  the environment id
   * @param tokenString    optional response token returned
   * @param status         the response status
   */
  void synchronizeEnvironmentInfoFromResponse(
      long environmentId,
      Optional<String> tokenString,
      int status);

  /**
   * Takes no arguments and returns nothing, so callers cannot learn which requests were changed.
   */
  void updateTimedOutRequests();

}
