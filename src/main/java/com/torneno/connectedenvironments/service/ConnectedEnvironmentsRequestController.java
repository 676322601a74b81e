/*
 * Handles signed requests that arrive from other environments. The issuer URL comes from the
 * token's "iss" claim and is used to fetch that environment's public key. The request-status claim
 * then picks the branch. RECEIVED stores a new request and sends an email. ENABLED or DISABLED
 * updates a known environment's remote status. DELETED removes a known environment. Any other
 * valid status goes to the request update controller. Each error path writes an INCOMING request
 * entry to the audit logger and returns a VerificationResponse carrying a message and a 400 or 401
 * code. The success paths shown here return 202.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.ConnectedEnvironmentPublicKeyRetriever;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureAuditLogger;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestBuilder;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.securetoken.InvalidSignatureException;
import com.torneno.securetoken.InvalidTokenException;
import com.torneno.securetoken.Token;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.net.URISyntaxException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Optional;

public class ConnectedEnvironmentsRequestController {

  /**
   * Returned with status 400 by processNewRequest when a pending outgoing or incoming request
   * already exists for the issuer URL.
   */
  public static final String EXISTING_PENDING_OUTGOING_REQUEST_ERROR =
      "You have already sent a pending request to connect with this environment";
  public static final String EXISTING_PENDING_INCOMING_REQUEST_ERROR =
      "You have already received a pending request to connect with this environment";

  private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;
  private final ConnectedEnvironmentPublicKeyRetriever publicKeyRetriever;
  private final ConnectedEnvironmentsRequestUpdateController requestUpdateController;
  private final ConnectedEnvironmentsConnectionManager connectionManager;
  private final ConnectedEnvironmentsRequestManager requestManager;
  private final ConnectedEnvironmentsEmailSender emailSender;

  public ConnectedEnvironmentsRequestController(
      ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider,
      ConnectedEnvironmentPublicKeyRetriever publicKeyRetriever,
      ConnectedEnvironmentsConnectionManager connectionManager,
      ConnectedEnvironmentsRequestManager requestManager,
      ConnectedEnvironmentsEmailSender emailSender) {
    this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
    this.publicKeyRetriever = publicKeyRetriever;
    this.connectionManager = connectionManager;
    this.requestManager = requestManager;
    this.emailSender = emailSender;
    // Built here rather than injected, so it shares the same service provider, request manager and
    // email sender as this controller.
    this.requestUpdateController = new ConnectedEnvironmentsRequestUpdateController(
        connectedEnvironmentsServiceProvider,
        requestManager,
        emailSender
    );
  }

  /**
   * Entry point for every incoming request. Token problems thrown anywhere in the flow map to 400
   * for InvalidTokenException and 401 for InvalidSignatureException. Exceptions of other types are
   * not caught here.
   */
  public VerificationResponse attemptToVerifyAndSaveIncomingRequest(ConnectedEnvironmentAuthenticationContext authenticationContext) {
    try {
      Token jwt = authenticationContext.getToken();
      String url = jwt.getStringClaim("iss");
      // A missing issuer stops processing before any key lookup is attempted.
      if (url == null) {
        return toErrorResponse("Issuer was not supplied", 400, authenticationContext);
      }
      // An empty Optional from the retriever yields 400 "Could not retrieve public key" instead of
      // continuing.
      Optional<PublicKey> publicKey = publicKeyRetriever.retrievePublicKey(url);
      if (publicKey.isPresent()) {
        return processRequestWithValidPublicKey(publicKey.get(), authenticationContext);
      }
      return toErrorResponse("Could not retrieve public key", 400, authenticationContext);
    } catch (InvalidTokenException e) {
      return toErrorResponse("Invalid request received", 400, authenticationContext);
    } catch (InvalidSignatureException e) {
      return toErrorResponse("Message could not be verified", 401, authenticationContext);
    }
  }

  /**
   * Builds a request that holds only the INCOMING type, giving the audit logger a request to
   * record. The four-argument overload also sets the status.
   */
  private VerificationResponse toErrorResponse(String message, int statusCode, ConnectedEnvironmentAuthenticationContext ctx) {
    ConnectedEnvironmentRequest requestToLog = new ConnectedEnvironmentRequestBuilder()
        .setRequestType(ConnectedEnvironmentRequest.RequestType.INCOMING)
        .build();
    DevOpsInfrastructureAuditLogger.logRequestError(ctx, message, requestToLog);
    return VerificationResponse.builder().errorMessage(message).statusCode(statusCode).build();
  }

  private VerificationResponse processRequestWithValidPublicKey(
      PublicKey publicKey,
      ConnectedEnvironmentAuthenticationContext authenticationContext) {
    Token token = authenticationContext.getToken();
    String claimStatus = token.getStringClaim(JwtUtils.REQUEST_STATUS);
    // The claim is matched against the enum names before valueOf is called, because valueOf would
    // throw on an unknown name or a null claim. For example, a claim "FOO" or a missing claim
    // finds no match, so the result is 400 "Invalid request status".
    Optional<Status> validStatus = Arrays.stream(ConnectedEnvironmentRequest.Status.values())
        .filter(s -> s.toString().equals(claimStatus)).findAny();
    if (!validStatus.isPresent()) {
      return toErrorResponse("Invalid request status", 400, authenticationContext);
    }
    Status status = ConnectedEnvironmentRequest.Status.valueOf(claimStatus);
    if (isReceived(status)) {
      return processNewRequest(publicKey, authenticationContext);
    } else if (status == ConnectedEnvironmentRequest.Status.ENABLED) {
      return updateRemoteEnvironmentStatus(authenticationContext, true);
    } else if (status == ConnectedEnvironmentRequest.Status.DISABLED) {
      return updateRemoteEnvironmentStatus(authenticationContext, false);
    } else if (status == ConnectedEnvironmentRequest.Status.DELETED) {
      return deleteEnvironment(authenticationContext);
    }
    // Statuses other than RECEIVED, ENABLED, DISABLED and DELETED are passed on, together with the
    // authentication context.
    return requestUpdateController.processUpdateRequest(status, authenticationContext);
  }

  private VerificationResponse processNewRequest(PublicKey publicKey,
                                                 ConnectedEnvironmentAuthenticationContext authenticationContext) {
    Token jwt = authenticationContext.getToken();
    String url = jwt.getStringClaim("iss");
    ConnectedEnvironmentRequestDao requestDao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentRequestDao();
    // The outgoing check runs first, so an issuer with both kinds of pending request gets the
    // outgoing-request message.
    if (ConnectedEnvironmentUrlValidationUtil.hasPendingOutgoingRequest(url, requestDao)) {
      return toErrorResponse(EXISTING_PENDING_OUTGOING_REQUEST_ERROR, 400, authenticationContext);
    }
    if (ConnectedEnvironmentUrlValidationUtil.hasPendingIncomingRequest(url, requestDao)) {
      return toErrorResponse(EXISTING_PENDING_INCOMING_REQUEST_ERROR, 400, authenticationContext);
    }
    try {
      // The self-connection check here compares with the suite configuration's base URI, whereas
      // deleteEnvironment uses the authentication info provider's local URL.
      final String currentEnvironmentUri = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getBaseUri();

      boolean isSelfConnection = ConnectedEnvironmentUrlValidationUtil.isSelfConnection(currentEnvironmentUri, url);

      // Dismissible requests for the URL are removed only when the issuer is a different
      // environment. A self-connection keeps its existing requests.
      if (!isSelfConnection) {
        ConnectedEnvironmentsRequestManager.removeDismissibleRequests(requestDao, url);
      }
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
    return storeNewConnectedEnvironmentRequestAndPublicKey(publicKey, authenticationContext);
  }

  /**
   * The environment is found by the issuer URL. An unknown URL gives 400 with the matching ENABLED
   * or DISABLED status in the audit entry. A known environment is updated through the connection
   * manager, and the result is 202.
   */
  private VerificationResponse updateRemoteEnvironmentStatus(ConnectedEnvironmentAuthenticationContext authenticationContext, boolean enabled) {
    ConnectedEnvironmentDao dao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao();
    Token jwt = authenticationContext.getToken();
    String url = jwt.getStringClaim("iss");
    Optional<ConnectedEnvironment> environmentOpt = dao.findByUrl(url);
    if (!environmentOpt.isPresent()) {
      Status status = enabled ? ConnectedEnvironmentRequest.Status.ENABLED : ConnectedEnvironmentRequest.Status.DISABLED;
      return toErrorResponse("Unknown Environment", 400, authenticationContext, status);
    }
    connectionManager.updateEnvironmentRemoteStatus(enabled, environmentOpt.get(), authenticationContext);
    return VerificationResponse.builder().statusCode(202).build();
  }

  /**
   * An unknown issuer gives 400 with status DELETED. For a known environment other than this one,
   * the order is to record the DELETED_REMOTE action, send the removal email, and then delete. A
   * self-connection returns 202 without changing anything.
   */
  private VerificationResponse deleteEnvironment(ConnectedEnvironmentAuthenticationContext authenticationContext) {
    ConnectedEnvironmentDao dao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao();
    Token jwt = authenticationContext.getToken();
    String url = jwt.getStringClaim("iss");
    Optional<ConnectedEnvironment> environmentOpt = dao.findByUrl(url);
    if (!environmentOpt.isPresent()) {
      return toErrorResponse("Unknown Environment", 400, authenticationContext, ConnectedEnvironmentRequest.Status.DELETED);
    }

    try {
      String currentEnvironmentUri =
      connectedEnvironmentsServiceProvider.getAuthenticationInfoProvider().getLocalUrl();

      if (!ConnectedEnvironmentUrlValidationUtil.isSelfConnection(currentEnvironmentUri, url)) {
        ConnectedEnvironment environment = environmentOpt.get();
        connectionManager.setEnvironmentLastActionFields(environment, authenticationContext,
            ConnectedEnvironment.ActionType.DELETED_REMOTE);
        emailSender.sendEmail(
            connectedEnvironmentsServiceProvider.getServiceContextProvider().get(), environment,
            ConnectedEnvironmentsEmailSender.CONNECTED_ENV_ENVIRONMENT_REMOVED, false);
        connectionManager.deleteEnvironment(environmentOpt.get(), false, authenticationContext);
      }
    } catch (URISyntaxException e) {
      // As in processNewRequest, a URISyntaxException is printed, and the method still reports
      // 202.
      e.printStackTrace();
    }

    return VerificationResponse.builder().statusCode(202).build();
  }

  private boolean isReceived(Status status) {
    return ConnectedEnvironmentRequest.Status.RECEIVED == status;
  }

  /**
   * Creating the request happens first. A failure in the notification email afterwards is printed,
   * and 202 is still returned.
   */
  private VerificationResponse storeNewConnectedEnvironmentRequestAndPublicKey(PublicKey publicKey,
                                                                               ConnectedEnvironmentAuthenticationContext authenticationContext) {
    ConnectedEnvironmentRequest request = requestManager.createRequest(authenticationContext, publicKey);
    try {
      emailSender.sendEmail(connectedEnvironmentsServiceProvider.getServiceContextProvider().get(),
          request,
          ConnectedEnvironmentsEmailSender.CONNECTED_ENV_REQUEST_RECEIVED);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return VerificationResponse.builder().statusCode(202).build();
  }

  /**
   * Same as the three-argument version, but also records the given status on the logged request.
   */
  private VerificationResponse toErrorResponse(String message, int statusCode, ConnectedEnvironmentAuthenticationContext ctx, Status status) {
    ConnectedEnvironmentRequest requestToLog = new ConnectedEnvironmentRequestBuilder()
        .setStatus(status)
        .setRequestType(ConnectedEnvironmentRequest.RequestType.INCOMING)
        .build();
    DevOpsInfrastructureAuditLogger.logRequestError(ctx, message, requestToLog);
    return VerificationResponse.builder().errorMessage(message).statusCode(statusCode).build();
  }

}
