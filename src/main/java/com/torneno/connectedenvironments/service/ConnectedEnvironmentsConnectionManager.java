/*
 * Changes the stored state of connected environment records and records who made each change. The
 * enable, disable and deployment methods take the actor from local authentication info. Remote
 * status changes and remote deletions take the actor from a token context. Each change stamps the
 * last-action fields, writes through the DAO from the service provider, and then writes an audit
 * log entry. Remote changes with a context also replace the dismissible requests for the
 * environment's URL with a new ESTABLISHED notification request. That step reads the last action
 * type, so the fields must be stamped first.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.EnvironmentNotFoundException;
import com.torneno.connectedenvironments.logging.ConnectedEnvironmentAuditLogEvent;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureAuditLogger;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.securetoken.Token;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.net.URISyntaxException;

public class ConnectedEnvironmentsConnectionManager {
  private final ConnectedEnvironmentsServiceProvider provider;
  private final ConnectedEnvironmentsEmailSender emailSender;

  public ConnectedEnvironmentsConnectionManager(
      ConnectedEnvironmentsServiceProvider provider,
      ConnectedEnvironmentsEmailSender emailSender) {
    this.provider = provider;
    this.emailSender = emailSender;
  }

  public ConnectedEnvironment getEnvironment(long id) {
    return provider.getConnectedEnvironmentDao().get(id);
  }

  public void updateEnvironmentName(String newName, ConnectedEnvironment environment) {
    // The DAO write is skipped when the name is unchanged. A null current name makes this
    // comparison throw NullPointerException.
    if (!environment.getName().equals(newName)) {
      environment.setName(newName);
      provider.getConnectedEnvironmentDao().update(environment);
    }
  }

  public void updateEnvironmentStatus(boolean newEnabledValue, ConnectedEnvironment environment)
      throws EnvironmentNotFoundException {
    // A missing environment is reported as EnvironmentNotFoundException before any field is
    // changed or saved.
    if (environment == null) {
      throw new EnvironmentNotFoundException();
    }
    environment.setEnabled(newEnabledValue);

    final AuthenticationInfoProvider authInfo = provider.getAuthenticationInfoProvider();
    final ConnectedEnvironment.ActionType actionType = newEnabledValue ? ConnectedEnvironment.ActionType.ENABLED : ConnectedEnvironment.ActionType.DISABLED;
    // The record is stamped before it is saved, so the stored row carries the actor, IP and time
    // of this change. The audit entry is written only after the save.
    setEnvironmentLastActionFields(environment, authInfo, actionType);
    saveEnvironmentUpdate(environment);
    logEnvironmentUpdate(environment, actionType);
  }

  public void updateCanSendDirectDeployment(boolean newCanSendDirectDeploymentValue, ConnectedEnvironment environment)
      throws EnvironmentNotFoundException {
    if (environment == null) {
      throw new EnvironmentNotFoundException();
    }
    environment.setCanSendDirectDeployment(newCanSendDirectDeploymentValue);

    final AuthenticationInfoProvider authInfo = provider.getAuthenticationInfoProvider();
    final ConnectedEnvironment.ActionType actionType = newCanSendDirectDeploymentValue ?
        ConnectedEnvironment.ActionType.DEPLOYMENT_ENABLED :
        ConnectedEnvironment.ActionType.DEPLOYMENT_DISABLED;
    setEnvironmentLastActionFields(environment, authInfo, actionType);
    saveEnvironmentUpdate(environment);
    logEnvironmentUpdate(environment, actionType);
    // One product metric counter is recorded per direction, after the save and the audit entry.
    recordProductMetricsForDeploymentEnabled(newCanSendDirectDeploymentValue);
  }

  private void recordProductMetricsForDeploymentEnabled(boolean canSendDirectDeployment) {
    if (canSendDirectDeployment) {
      ProductMetricsAggregatedDataCollector.recordData("adminConsole.Infrastructure.connectedEnvironmentDeploymentEnabled");
    } else {
      ProductMetricsAggregatedDataCollector.recordData("adminConsole.Infrastructure.connectedEnvironmentDeploymentDisabled");
    }
  }

  /**
   * Method that is called in response to a status change notification from another environment
   */
  public void updateEnvironmentRemoteStatus(boolean enabled, ConnectedEnvironment environment,
                                            ConnectedEnvironmentAuthenticationContext authCtx) {
    // This sets only the remote-enabled flag; the local enabled flag set by
    // updateEnvironmentStatus is left as it is.
    environment.setRemoteEnabled(enabled);
    final ConnectedEnvironment.ActionType actionType = enabled ?
        ConnectedEnvironment.ActionType.ENABLED_REMOTE :
        ConnectedEnvironment.ActionType.DISABLED_REMOTE;
    // Without a context, the previous last-action fields stay as they were and no notification is
    // created. The audit entry is still written with the remote action type.
    if (authCtx != null) {
      setEnvironmentLastActionFields(environment, authCtx, actionType);
    }
    saveEnvironmentUpdate(environment);
    if (authCtx != null) {
      // The notification status comes from the action type stamped just above: ENABLED_REMOTE
      // gives ENABLED and DISABLED_REMOTE gives DISABLED.
      createEstablishedConnectionUpdateNotification(environment, authCtx);
    }
    logEnvironmentUpdate(environment, actionType);
  }

  public void deleteEnvironment(ConnectedEnvironment environment, boolean locallyInitiated) {
    // Only remote deletions email the administrators. Passing true shows the actor and date as
    // "unknown" in the email.
    if (!locallyInitiated) {
      emailSender.sendEmail(provider.getServiceContextProvider().get(), environment,
          ConnectedEnvironmentsEmailSender.CONNECTED_ENV_ENVIRONMENT_REMOVED, true);
    }
    ConnectedEnvironmentDao dao = provider.getConnectedEnvironmentDao();
    // The row is deleted first, and the in-memory environment is then used for the audit entry and
    // the URL checks.
    dao.delete(environment.getId());
    ConnectedEnvironmentAuditLogEvent.EventType event = locallyInitiated ?
        ConnectedEnvironmentAuditLogEvent.EventType.DELETED :
        ConnectedEnvironmentAuditLogEvent.EventType.DELETED_REMOTE;
    DevOpsInfrastructureAuditLogger.log(event, environment);
    try {
      ConnectedEnvironmentRequestDao requestDao = provider.getConnectedEnvironmentRequestDao();
      String currentEnvironmentUri = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getBaseUri();
      // When the stored URL points back at this environment's own base URI, dismissible requests
      // are not removed. A URISyntaxException is printed and ignored, after the delete and audit
      // have already happened.
      boolean isSelfConnection = ConnectedEnvironmentUrlValidationUtil.isSelfConnection(currentEnvironmentUri, environment.getUrl());
      if (!isSelfConnection) {
        ConnectedEnvironmentsRequestManager.removeDismissibleRequests(requestDao, environment.getUrl());
      }
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
  }

  public void deleteEnvironment(ConnectedEnvironment environment, boolean locallyInitiated,
                                ConnectedEnvironmentAuthenticationContext authenticationContext) {
    // In this overload, a remote deletion stamps DELETED_REMOTE so the notification gets status
    // DELETED. It sends no email. A local deletion only deletes and logs.
    ConnectedEnvironmentDao dao = provider.getConnectedEnvironmentDao();
    if (!locallyInitiated) {
      setEnvironmentLastActionFields(environment, authenticationContext, ConnectedEnvironment.ActionType.DELETED_REMOTE);
      createEstablishedConnectionUpdateNotification(environment, authenticationContext);
    }
    dao.delete(environment.getId());
    ConnectedEnvironmentAuditLogEvent.EventType event = locallyInitiated ?
        ConnectedEnvironmentAuditLogEvent.EventType.DELETED :
        ConnectedEnvironmentAuditLogEvent.EventType.DELETED_REMOTE;
    DevOpsInfrastructureAuditLogger.log(event, environment);
  }

  /**
   * All overloads end here. The date comes from ConnectedEnvironmentPersistenceUtil.getDateNow(),
   * not from the caller.
   */
  private void setEnvironmentLastActionFields(ConnectedEnvironment environment, String actorName, String actorUsername,
                                              String ip, ConnectedEnvironment.ActionType actionType) {
    environment.setLastActionType(actionType);
    environment.setLastActionActorName(actorName);
    environment.setLastActionActorUsername(actorUsername);
    environment.setLastActionDate(ConnectedEnvironmentPersistenceUtil.getDateNow());
    environment.setLastActionIp(ip);
  }

  private void setEnvironmentLastActionFields(ConnectedEnvironment environment, AuthenticationInfoProvider authInfo,
                                              ConnectedEnvironment.ActionType actionType) {
    final String actorName = authInfo.getUserDisplayName();
    final String actorUsername = authInfo.getUsername();
    final String localIp = authInfo.getIpAddress();

    setEnvironmentLastActionFields(environment, actorName, actorUsername, localIp, actionType);
  }

  /**
   * The actor's name and username are read from the initiator claims of the token. The IP is the
   * remote address of the incoming call, not this host's address.
   */
  public void setEnvironmentLastActionFields(ConnectedEnvironment environment, ConnectedEnvironmentAuthenticationContext authCtx,
                                             ConnectedEnvironment.ActionType actionType) {
    final Token jwt = authCtx.getToken();
    final String actorName = jwt.getStringClaim(JwtUtils.INITIATOR_NAME);
    final String actorUsername = jwt.getStringClaim(JwtUtils.INITIATOR_USERNAME);
    final String remoteIp = authCtx.getRemoteIpAddress();

    setEnvironmentLastActionFields(environment, actorName, actorUsername, remoteIp, actionType);
  }

  private void saveEnvironmentUpdate(ConnectedEnvironment environment) {
    final ConnectedEnvironmentDao dao = provider.getConnectedEnvironmentDao();
    dao.update(environment);
  }

  private void logEnvironmentUpdate(ConnectedEnvironment environment, ConnectedEnvironment.ActionType actionType) {
    // The audit event type is derived from the action type, so both stay consistent for every
    // update path.
    ConnectedEnvironmentAuditLogEvent.EventType type = ConnectedEnvironmentAuditLogEvent.fromAction(actionType);
    DevOpsInfrastructureAuditLogger.log(type, environment);
  }

  public void createEstablishedConnectionUpdateNotification(ConnectedEnvironment environment,
                                                           ConnectedEnvironmentAuthenticationContext authenticationContext) {
    ConnectedEnvironmentRequest.Status status;
    // Only the three remote action types produce a notification; any other last action returns
    // without touching the request table. For example, DELETED_REMOTE maps to Status.DELETED.
    if (ConnectedEnvironment.ActionType.ENABLED_REMOTE.equals(environment.getLastActionType())) {
      status = ConnectedEnvironmentRequest.Status.ENABLED;
    } else if (ConnectedEnvironment.ActionType.DISABLED_REMOTE.equals(environment.getLastActionType())) {
      status = ConnectedEnvironmentRequest.Status.DISABLED;
    } else if (ConnectedEnvironment.ActionType.DELETED_REMOTE.equals(environment.getLastActionType())) {
      status = ConnectedEnvironmentRequest.Status.DELETED;
    } else {
      return;
    }
    ConnectedEnvironmentRequestDao requestDao = provider.getConnectedEnvironmentRequestDao();
    String url = environment.getUrl();
    // Existing dismissible requests for the same URL are cleared before the new ESTABLISHED
    // request is created.
    ConnectedEnvironmentsRequestManager.removeDismissibleRequests(requestDao, url);
    ConnectedEnvironmentRequest request = JwtUtils.toRequestForConnectionNotification(url, status,
        ConnectedEnvironmentRequest.RequestType.ESTABLISHED, authenticationContext);
    requestDao.create(request);
  }
}
