/*
 * Applies a remote party's decision to an existing request. Only APPROVED, DENIED and WITHDRAWN
 * are accepted, and anything else gets a 400 error. The request is found by the token's issuer and
 * nonce, looking among INCOMING requests for a withdrawal and among OUTGOING requests otherwise.
 * An expired request is marked TIMED_OUT and answered with the timeout response. Otherwise the
 * request manager records the decision, and an approval also adds the connected environment and
 * sends the approval email. Each error path audit-logs through toErrorResponse.
 */
package com.torneno.connectedenvironments.service;

import static com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status.APPROVED;
import static com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status.DENIED;
import static com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status.WITHDRAWN;
import static com.torneno.connectedenvironments.service.ConnectedEnvironmentPersistenceUtil.addConnectedEnvironment;
import static com.torneno.connectedenvironments.service.ConnectedEnvironmentsRequestManager.timedOutRequestResponse;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.EnvironmentRequestNotFoundException;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureAuditLogger;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.RequestType;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestBuilder;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.securetoken.Token;

import java.util.Optional;

public class ConnectedEnvironmentsRequestUpdateController {

  private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;
  private final ConnectedEnvironmentsRequestManager requestManager;
  private final ConnectedEnvironmentsEmailSender emailSender;
  /**
   * The %s is filled with the request type name, giving for example "Initial OUTGOING request
   * could not be found".
   */
  public static final String REQUEST_NOT_FOUND_MESSAGE = "Initial %s request could not be found";

  public ConnectedEnvironmentsRequestUpdateController(
      ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider,
      ConnectedEnvironmentsRequestManager requestManager,
      ConnectedEnvironmentsEmailSender emailSender) {
    this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
    this.requestManager = requestManager;
    this.emailSender = emailSender;
  }

  public VerificationResponse processUpdateRequest(
      ConnectedEnvironmentRequest.Status status,
      ConnectedEnvironmentAuthenticationContext authenticationContext) {
    // A null status fails all three comparisons and gets the 400 response.
    if (isUpdateStatus(status)) {
      return updateExistingRequest(status, authenticationContext);
    }

    return toErrorResponse(
        "Only Accepts Approving, Denying, or Withdrawing Requests",
        400,
        authenticationContext,
        status);
  }

  private boolean isUpdateStatus(ConnectedEnvironmentRequest.Status status) {
    return APPROVED == status || DENIED == status || WITHDRAWN == status;
  }

  private VerificationResponse updateExistingRequest(
      ConnectedEnvironmentRequest.Status status,
      ConnectedEnvironmentAuthenticationContext authenticationContext) {
    ConnectedEnvironmentRequestDao requestDao =
        connectedEnvironmentsServiceProvider.getConnectedEnvironmentRequestDao();
    Token jwt = authenticationContext.getToken();
    String url = jwt.getStringClaim("iss");
    String nonce = jwt.getStringClaim(JwtUtils.NONCE);
    // A withdrawal targets an INCOMING request; approval and denial target an OUTGOING one, and
    // the lookup only searches that type.
    RequestType requestType =
        status == WITHDRAWN ? RequestType.INCOMING : RequestType.OUTGOING;
    Optional<ConnectedEnvironmentRequest> requestOptional =
        requestDao.findByUrlAndNonce(url, nonce, requestType);
    if (!requestOptional.isPresent()) {
      return toErrorResponse(
          String.format(REQUEST_NOT_FOUND_MESSAGE, requestType.toString()),
          ConnectedEnvironmentsAdminServiceImpl.REQUEST_NOT_FOUND_STATUS_CODE,
          authenticationContext,
          status);
    }
    ConnectedEnvironmentRequest request = requestOptional.get();
    // The manager reloads the request by this id, so the not-found branch below is reached only if
    // the row is gone by then.
    long id = request.getId();
    try {
      // The timeout check runs before any status change, so an expired request is never approved
      // and its decision fields stay untouched.
      if (requestManager.isRequestTimedOut(id)) {
        requestManager.timeOutRequestAndLog(id);
        return timedOutRequestResponse();
      }
    } catch (EnvironmentRequestNotFoundException e) {
      return toErrorResponse(
          String.format(REQUEST_NOT_FOUND_MESSAGE, requestType.toString()),
          ConnectedEnvironmentsAdminServiceImpl.REQUEST_NOT_FOUND_STATUS_CODE,
          authenticationContext,
          status);
    }
    // Status and approver details are saved before the environment is added and the email is sent.
    requestManager.updateRequest(status, request, authenticationContext);
    if (APPROVED == status) {
      addConnectedEnvironment(
          request, connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao());
      // An email failure is caught and printed, so the approval still returns 202 with the
      // environment already added.
      try {
        emailSender.sendEmail(
            connectedEnvironmentsServiceProvider.getServiceContextProvider().get(),
            request,
            ConnectedEnvironmentsEmailSender.CONNECTED_ENV_REQUEST_APPROVED);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // 202 is returned for every accepted update, including DENIED and WITHDRAWN.
    return VerificationResponse.builder().statusCode(202).build();
  }

  /**
   * Logs a minimal request built only from the status and an INCOMING type, whatever type the
   * lookup used, together with the context and message. It then returns the message with the given
   * code.
   */
  private VerificationResponse toErrorResponse(
      String message,
      int statusCode,
      ConnectedEnvironmentAuthenticationContext ctx,
      ConnectedEnvironmentRequest.Status status) {
    ConnectedEnvironmentRequest requestToLog =
        new ConnectedEnvironmentRequestBuilder()
            .setStatus(status)
            .setRequestType(RequestType.INCOMING)
            .build();
    DevOpsInfrastructureAuditLogger.logRequestError(ctx, message, requestToLog);
    return VerificationResponse.builder().errorMessage(message).statusCode(statusCode).build();
  }
}
