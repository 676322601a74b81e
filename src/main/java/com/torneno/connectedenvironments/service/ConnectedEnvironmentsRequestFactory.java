/*
 * Builds ConnectedEnvironmentRequest objects for the persistence layer. buildInitialRequest
 * creates a new OUTGOING request in SENT status for a remote URL. That request carries a random
 * nonce, the current user's details and an expiration seven days after it was initiated.
 * buildUpdatedRequest loads a stored request by id and returns a copy with a new status and
 * approver fields. Both methods take the user's IP and display name from the authentication info
 * provider obtained from the service provider.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestBuilder;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;

final class ConnectedEnvironmentsRequestFactory {
  private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentsRequestFactory.class);
  private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;

  public ConnectedEnvironmentsRequestFactory(
      ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider) {
    this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
  }

  /**
   * Calendar.add rolls over month boundaries. For example, day 28 of a 30-day month plus seven
   * days gives day 5 of the next month.
   */
  ConnectedEnvironmentRequest buildInitialRequest(String remoteURL) {
    Calendar dynamicDate = Calendar.getInstance();
    // The current time is captured before add changes the calendar. Reading it afterwards would
    // give the expiration time instead.
    Date date = dynamicDate.getTime();

    // Outgoing requests expire seven days after they are initiated
    dynamicDate.add(Calendar.DAY_OF_MONTH, 7);
    Date sevenDays = dynamicDate.getTime();
    // The initiator username comes from the service context name, while the IP and display name
    // come from the authentication info provider.
    String username = connectedEnvironmentsServiceProvider.getServiceContextName();
    AuthenticationInfoProvider authenticationInfoProvider = connectedEnvironmentsServiceProvider.getAuthenticationInfoProvider();
    return new ConnectedEnvironmentRequestBuilder()
        .setUrl(remoteURL)
        .setNonce(getNonce())
        .setInitiatorUsername(username)
        .setInitiatedDate(new java.sql.Date(date.getTime()))
        .setExpirationDate(new java.sql.Date(sevenDays.getTime()))
        .setStatus(ConnectedEnvironmentRequest.Status.SENT)
        .setRequestType(ConnectedEnvironmentRequest.RequestType.OUTGOING)
        .setInitiatorIp(authenticationInfoProvider.getIpAddress())
        .setInitiatorName(authenticationInfoProvider.getUserDisplayName())
        .build();
  }

  /**
   * Copies every stored field and replaces the status with the given one. Approver name,
   * username and IP come from the current user, and the decision date is now. An unknown id
   * throws RuntimeException.
   */
  ConnectedEnvironmentRequest buildUpdatedRequest(long requestId, Status status) {
    ConnectedEnvironmentRequestDao requestDao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentRequestDao();
    // Optional.ofNullable turns a null from the DAO into the not-found path that throws below.
    Optional<ConnectedEnvironmentRequest> requestOptional = Optional.ofNullable(requestDao.get(requestId));
    if (requestOptional.isPresent()) {
      ConnectedEnvironmentRequest request = requestOptional.get();
      // Only the decision date is set to now. The initiated and expiration dates are copied, so an
      // update does not extend the expiration.
      java.sql.Date date = ConnectedEnvironmentPersistenceUtil.getDateNow();
      AuthenticationInfoProvider authenticationInfoProvider = connectedEnvironmentsServiceProvider.getAuthenticationInfoProvider();
      // A new object is built instead of changing the loaded one. It carries the same id, which
      // links it to the stored request.
      return new ConnectedEnvironmentRequestBuilder()
          .setId(requestId)
          .setName(request.getName())
          .setUrl(request.getUrl())
          .setRequestType(request.getRequestType())
          .setInitiatedDate(request.getInitiatedDate())
          .setInitiatorName(request.getInitiatorName())
          .setInitiatorUsername(request.getInitiatorUsername())
          .setInitiatorIp(request.getInitiatorIp())
          .setExpirationDate(request.getExpirationDate())
          .setNonce(request.getNonce())
          .setStatus(status)
          .setApproverName(authenticationInfoProvider.getUserDisplayName())
          .setApproverUsername(authenticationInfoProvider.getUsername())
          .setApproverIp(authenticationInfoProvider.getIpAddress())
          .setDecisionDate(date)
          .build();
    }
    throw new RuntimeException("Cannot build approve/deny request on nonexistent request");
  }

  /**
   * The nonce is the decimal string of a random long from SecureRandom. It may be negative and is
   * at most 20 characters long, for example "-9223372036854775808".
   */
  private String getNonce() {
    return String.valueOf(new SecureRandom().nextLong());
  }

}
