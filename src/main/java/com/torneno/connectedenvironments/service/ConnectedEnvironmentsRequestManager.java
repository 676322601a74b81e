/*
 * Records connected-environment requests and moves them between statuses, saving each change
 * through the request DAO taken from the service provider. createRequest turns an authenticated
 * incoming token into a RECEIVED INCOMING request and stores the issuer's public key.
 * updateRequest stamps a decision on an already loaded request, using approver details from the
 * token and the caller's IP. The id-based methods reload the request, throw
 * EnvironmentRequestNotFoundException when it is absent, then save a new status. Audit logging
 * follows the save in createRequest, updateRequest and timeOutRequestAndLog.
 */
package com.torneno.connectedenvironments.service;

import static com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.RequestType.INCOMING;
import static com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status.DENIED;
import static com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status.RECEIVED;
import static com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status.SENT;
import static com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status.TIMED_OUT;
import static com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status.WITHDRAWN;
import static com.torneno.connectedenvironments.service.ConnectedEnvironmentPersistenceUtil.getDateNow;
import static com.torneno.connectedenvironments.service.JwtUtils.toRequest;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.EnvironmentRequestNotFoundException;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.connectedenvironments.logging.ConnectedEnvironmentsProductMetricsLogger;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureAuditLogger;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.securetoken.Token;

import java.security.PublicKey;
import java.util.List;
import java.util.stream.Collectors;

public class ConnectedEnvironmentsRequestManager {

  /**
   * Error text put into the response built by timedOutRequestResponse.
   */
  public static final String REQUEST_TIMED_OUT_ERROR = "The request has timed out";

  private final ConnectedEnvironmentsServiceProvider provider;

  public ConnectedEnvironmentsRequestManager(ConnectedEnvironmentsServiceProvider provider) {
    this.provider = provider;
  }

  public ConnectedEnvironmentRequest createRequest(
      ConnectedEnvironmentAuthenticationContext authenticationContext, PublicKey publicKey) {
    ConnectedEnvironmentRequestDao requestDao = provider.getConnectedEnvironmentRequestDao();
    // The issuer claim is the URL that the public key is stored under below.
    String url = authenticationContext.getToken().getStringClaim("iss");
    ConnectedEnvironmentRequest request =
        toRequest(RECEIVED, INCOMING, authenticationContext);
    // The DAO's return value is what gets audit-logged, but the method returns the request object
    // it built before saving.
    ConnectedEnvironmentRequest requestToLog = requestDao.createOrUpdate(request);
    // The key is stored only after the request save succeeds, so a failing save leaves no key
    // behind.
    provider.getConnectedEnvironmentPublicKeyDao().storeKeyForUrl(url, publicKey);
    DevOpsInfrastructureAuditLogger.logRequest(requestToLog);
    ConnectedEnvironmentsProductMetricsLogger.logHandlerEvent();
    return request;
  }

  /**
   * Changes the given request in place: name, status, decision date set to now, and approver name
   * and username from token claims. The approver IP comes from the context rather than the token.
   * It then saves and audit-logs, so the caller must pass a request that was loaded from the DAO.
   */
  public void updateRequest(
      ConnectedEnvironmentRequest.Status status,
      ConnectedEnvironmentRequest request,
      ConnectedEnvironmentAuthenticationContext ctx) {
    Token jwt = ctx.getToken();
    request.setName(jwt.getStringClaim(JwtUtils.NAME));
    request.setStatus(status);
    request.setDecisionDate(getDateNow());
    request.setApproverName(jwt.getStringClaim(JwtUtils.APPROVER_NAME));
    request.setApproverUsername(jwt.getStringClaim(JwtUtils.APPROVER_USERNAME));
    request.setApproverIp(ctx.getRemoteIpAddress());
    ConnectedEnvironmentRequestDao requestDao = provider.getConnectedEnvironmentRequestDao();
    requestDao.createOrUpdate(request);
    DevOpsInfrastructureAuditLogger.logRequest(request);
  }

  /**
   * Deletes every request for the URL whose status is neither SENT nor RECEIVED, so pending
   * requests survive. For example, statuses APPROVED, SENT and DENIED lead to deleting the
   * APPROVED and DENIED ids. Ids go into a set, so duplicates collapse, and with no requests
   * delete receives an empty set.
   */
  static void removeDismissibleRequests(ConnectedEnvironmentRequestDao requestDao, String url) {
    List<ConnectedEnvironmentRequest> requests = requestDao.getAllByUrl(url);
    requestDao.delete(
        requests.stream()
            .filter(request -> request.getStatus() != SENT && request.getStatus() != RECEIVED)
            .map(ConnectedEnvironmentRequest::getId)
            .collect(Collectors.toSet()));
  }

  /**
   * True only when now is strictly after the stored expiration; an exactly equal time still counts
   * as not timed out.
   */
  public boolean isRequestTimedOut(long id) throws EnvironmentRequestNotFoundException {
    ConnectedEnvironmentRequest request =
        provider.getConnectedEnvironmentRequestDao().get(id);
    if (request == null) {
      throw new EnvironmentRequestNotFoundException("Cannot check if null request is timed out");
    }
    return getDateNow().after(request.getExpirationDate());
  }

  /**
   * Shared by withdraw and deny; unlike timeOutRequestAndLog it writes no audit entry.
   */
  private void updateRequestStatus(long id, ConnectedEnvironmentRequest.Status status)
      throws EnvironmentRequestNotFoundException {
    ConnectedEnvironmentRequest request =
        provider.getConnectedEnvironmentRequestDao().get(id);
    if (request == null) {
      throw new EnvironmentRequestNotFoundException();
    }
    request.setStatus(status);
    provider.getConnectedEnvironmentRequestDao().createOrUpdate(request);
  }

  public void markRequestWithdrawn(long id) throws EnvironmentRequestNotFoundException {
    updateRequestStatus(id, WITHDRAWN);
  }

  public void markRequestDenied(long id) throws EnvironmentRequestNotFoundException {
    updateRequestStatus(id, DENIED);
  }

  /**
   * Same reload-and-save steps as updateRequestStatus with TIMED_OUT, plus a timeout audit entry
   * written after the save.
   */
  public void timeOutRequestAndLog(long id) throws EnvironmentRequestNotFoundException {
    ConnectedEnvironmentRequest request =
        provider.getConnectedEnvironmentRequestDao().get(id);
    if (request == null) {
      throw new EnvironmentRequestNotFoundException();
    }
    request.setStatus(TIMED_OUT);
    provider.getConnectedEnvironmentRequestDao().createOrUpdate(request);
    DevOpsInfrastructureAuditLogger.logRequestTimeOut(request);
  }

  /**
   * Static so callers such as the update controller can build the timeout error without an
   * instance; the status code comes from the admin service constant.
   */
  public static VerificationResponse timedOutRequestResponse() {
    return VerificationResponse.builder()
        .errorMessage(REQUEST_TIMED_OUT_ERROR)
        .statusCode(ConnectedEnvironmentsAdminServiceImpl.TIMED_OUT_REQUEST_STATUS_CODE)
        .build();
  }
}
