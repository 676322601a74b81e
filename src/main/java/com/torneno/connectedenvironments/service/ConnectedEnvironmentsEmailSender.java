/*
 * Sends notifications to administrators about connection requests and established connections
 * through the portal notification service. Each send builds one token map from either a request or
 * an environment, using the caller's locale and time zone for dates. It then collects the
 * usernames of active users whose profile type is Administrator. The usernames are split into
 * batches no larger than the configured maximum number of recipients. Each batch is notified
 * separately, so a failure in one batch is printed and the remaining batches are still sent.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.ag.ExtendedUserService;
import com.torneno.ag.ResultPageWithIdentifiers;
import com.torneno.ap2.service.NotificationConfiguration;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsEmailServiceProvider;
import com.torneno.services.ServiceContext;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.portal.PortalNotificationService;
import com.torneno.type.util.TypedValues;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConnectedEnvironmentsEmailSender {
  /**
   * These are the keys of the token map handed to the notification templates together with the
   * notification type.
   */
  protected static final String ENVIRONMENT_ALIAS = "environmentAlias";
  protected static final String ENVIRONMENT_URL = "url";
  protected static final String ENVIRONMENT_IP = "ipAddress";
  protected static final String REQUESTOR_NAME = "actorName";
  protected static final String REQUESTOR_USERNAME = "actorUsername";
  protected static final String ACTION_DATE = "actionDateTime";
  protected static final String EXPIRATION_DATE = "timeoutDateTime";
  protected static final String RESPOND_LINK = "respondLink";
  protected static final String DELETED_THROUGH_SYNCHRONIZATION = "rmSync";
  /**
   * This path is appended to the local base URI to build the respond link in every notification.
   */
  private static final String DEV_OPS_INFRASTRUCTURE_ADMIN_PAGE_PATH = "/admin/page/infrastructure";
  /**
   * This is compared against UserProfile.getUserTypeName to select the recipients.
   */
  private static final String ADMINISTRATOR_USER_TYPE_NAME = "Administrator";
  private static final String USER_NAME_FIELD = "username";
  private static final String UNKNOWN = "unknown";
  public static final String CONNECTED_ENVIRONMENTS_APPLICATION = "Connected Environments";
  public static final String CONNECTED_ENV_REQUEST_RECEIVED = "CONNECTED_ENV_REQUEST_RECEIVED";
  public static final String CONNECTED_ENV_ENVIRONMENT_REMOVED = "CONNECTED_ENV_ENVIRONMENT_REMOVED";
  public static final String CONNECTED_ENV_REQUEST_APPROVED = "CONNECTED_ENV_REQUEST_APPROVED";
  private final ConnectedEnvironmentsEmailServiceProvider serviceProvider;

  /**
   * Constructs a connected environment email sender for handling all email logic for the Connected Environments application
   * @param emailServiceProvider connected environments email service provider
   */
  public ConnectedEnvironmentsEmailSender(ConnectedEnvironmentsEmailServiceProvider emailServiceProvider) {
    this.serviceProvider = emailServiceProvider;
  }

  /**
   * Sends emails for notifying administrator users of events relating to the connection requests
   * @param sc Service Context
   * @param request ConnectedEnvironmentRequest
   * @param notificationType String notification template name
   */
  public void sendEmail(ServiceContext sc, ConnectedEnvironmentRequest request, String notificationType) {
    // The token map is built once and reused for every batch.
    Map<String, String> tokenValuesMap = getRequestTokenMap(request, notificationType, sc);
    List<String[]> batchesOfUsersToNotify = getBatchesOfActiveAdminUsersToEmail();
    for(String[] batchOfUsers : batchesOfUsersToNotify) {
      try{
        PortalNotificationService pns = serviceProvider.getPortalNotificationService();
        // The exception is caught per batch, so one failing batch does not stop the batches after
        // it.
        pns.notify(batchOfUsers, new Long[0], CONNECTED_ENVIRONMENTS_APPLICATION, notificationType, tokenValuesMap);
      }catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Sends emails for notifying administrator users of events relating to a connection between environments
   * @param sc Service Context
   * @param environment ConnectedEnvironment
   * @param notificationType String notification template name
   */
  public void sendEmail(ServiceContext sc, ConnectedEnvironment environment,
                        String notificationType, boolean deletedThroughSynchronization) {
    // The raw Map allows the Integer rmSync flag alongside the String values.
    Map tokenValuesMap = getConnectionTokenMap(environment, sc, deletedThroughSynchronization);
    List<String[]> batchesOfUsersToNotify = getBatchesOfActiveAdminUsersToEmail();
    for(String[] batchOfUsers : batchesOfUsersToNotify) { 
      try{
        PortalNotificationService pns = serviceProvider.getPortalNotificationService();
        pns.notify(batchOfUsers, new Long[0], CONNECTED_ENVIRONMENTS_APPLICATION,
            notificationType, tokenValuesMap);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Returns a map of the templates and fields used to format emails.
   * @param request ConnectedEnvironmentRequest
   * @return Map
   */
  private Map<String, String> getRequestTokenMap(ConnectedEnvironmentRequest request, String notificationType,
                                                 ServiceContext sc) {
    Map tokenValuesMap = new HashMap();
    // Dates are formatted in SHORT date and time style for the caller's locale and time zone.
    DateFormat localeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, sc.getLocale());
    localeFormat.setTimeZone(sc.getTimeZone());

    tokenValuesMap.put(ENVIRONMENT_ALIAS, request.getName());
    tokenValuesMap.put(ENVIRONMENT_URL, request.getUrl());

    // Only a received request carries the expiration and initiated dates and the initiator's
    // identity. Every other notification type is treated as an approval and takes the decision
    // date and the approver's identity.
    if(CONNECTED_ENV_REQUEST_RECEIVED.equals(notificationType)) {
      String formattedExpirationDate = localeFormat.format(request.getExpirationDate());
      tokenValuesMap.put(EXPIRATION_DATE, formattedExpirationDate);
      String formattedActionTime = localeFormat.format(request.getInitiatedDate());
      tokenValuesMap.put(ACTION_DATE, formattedActionTime);
      tokenValuesMap.put(REQUESTOR_NAME, request.getInitiatorName());
      tokenValuesMap.put(REQUESTOR_USERNAME, request.getInitiatorUsername());
      tokenValuesMap.put(ENVIRONMENT_IP, request.getInitiatorIp());
    } else {
      //CONNECTED_ENV_REQUEST_APPROVED
      String formattedActionTime = localeFormat.format(request.getDecisionDate());
      tokenValuesMap.put(ACTION_DATE, formattedActionTime);
      tokenValuesMap.put(REQUESTOR_NAME, request.getApproverName());
      tokenValuesMap.put(REQUESTOR_USERNAME, request.getApproverUsername());
      tokenValuesMap.put(ENVIRONMENT_IP, request.getApproverIp());
    }
    String connectedEnvironmentsUrl = getLocalUrl() + DEV_OPS_INFRASTRUCTURE_ADMIN_PAGE_PATH;
    tokenValuesMap.put(RESPOND_LINK, connectedEnvironmentsUrl);

    return tokenValuesMap;
  }

  /**
   * Returns a map of the templates and fields used to format emails.
   * @param environment ConnectedEnvironment
   * @param sc ServiceContext
   * @return Map
   */
  private Map getConnectionTokenMap(ConnectedEnvironment environment, ServiceContext sc, boolean
      deletedThroughSynchronization) {
    Map tokenValuesMap = new HashMap();
    DateFormat localeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, sc.getLocale());
    localeFormat.setTimeZone(sc.getTimeZone());

    String actionDate = localeFormat.format(environment.getLastActionDate());

    tokenValuesMap.put(ENVIRONMENT_ALIAS, environment.getName());
    tokenValuesMap.put(ENVIRONMENT_URL, environment.getUrl());
    tokenValuesMap.put(ENVIRONMENT_IP, environment.getLastActionIp());

    // For a deletion through synchronization, the actor and date are shown as "unknown". The IP is
    // still taken from the last action.
    if (deletedThroughSynchronization) {
      tokenValuesMap.put(REQUESTOR_NAME, UNKNOWN);
      tokenValuesMap.put(REQUESTOR_USERNAME, UNKNOWN);
      tokenValuesMap.put(ACTION_DATE, UNKNOWN);
    } else {
      tokenValuesMap.put(REQUESTOR_NAME, environment.getLastActionActorName());
      tokenValuesMap.put(REQUESTOR_USERNAME, environment.getLastActionActorUsername());
      tokenValuesMap.put(ACTION_DATE, actionDate);
    }

    String connectedEnvironmentsUrl = getLocalUrl() + DEV_OPS_INFRASTRUCTURE_ADMIN_PAGE_PATH;
    tokenValuesMap.put(RESPOND_LINK, connectedEnvironmentsUrl);
    // The flag is stored as the Integer 1 for a synchronization deletion and 0 otherwise, not as a
    // String.
    tokenValuesMap.put(DELETED_THROUGH_SYNCHRONIZATION, deletedThroughSynchronization ? 1 : 0);

    return tokenValuesMap;
  }

  /**
   * Returns a list of arrays of usernames where the array length is less than, or equal to, the maximum recipients
   * allowed by Portal Notification Service.
   */
  public List<String[]> getBatchesOfActiveAdminUsersToEmail() {
    ExtendedUserService eus = serviceProvider.getExtendedUserService();
    UserProfileService ups = serviceProvider.getUserProfileService();
    ArrayList<String> usernames = new ArrayList<String>();
    Query query = queryForAllActiveUsers();
    // Each result is read as a LinkedHashMap and its username field is taken. A result without
    // that field would throw NullPointerException on toString.
    ResultPageWithIdentifiers queryResult = eus.queryUsers(query);
    Object[] results = queryResult.getResults();
    for (Object result : results) {
      String userName = ((LinkedHashMap)result).get(USER_NAME_FIELD).toString();
      usernames.add(userName);
    }

    // Profiles are fetched for all active usernames at once. The same list is then cleared and
    // refilled with administrator usernames only.
    UserProfile[] userProfiles = ups.getUsers(usernames.toArray(new String[0]));
    usernames.clear();
    for (UserProfile userProfile : userProfiles) {
      if (ADMINISTRATOR_USER_TYPE_NAME.equals(userProfile.getUserTypeName())) {
        usernames.add(userProfile.getUsername());
      }
    }

    return getBatches(usernames);
  }

  /**
   * Splits an ArrayList of Strings containing usernames into arrays where the array length is less than, or
   * equal to, the value in NotificationConfiguration's maximum recipients
   * @param usernames usernames to split into batches
   * @return a list of string arrays of usernames
   */
  public List<String[]> getBatches(ArrayList<String> usernames) {
    // For example, a maximum of 50 and 120 usernames give start indexes 0, 50 and 100, so the
    // batches hold 50, 50 and 20 names. An empty list gives no batches, so nothing is sent.
    List<String[]> batches = new ArrayList<>();
    NotificationConfiguration configuration = new NotificationConfiguration();
    int batchSize = configuration.getMaxRecipients();
    for(int subListStartIndex = 0; subListStartIndex < usernames.size(); subListStartIndex += batchSize) {
      int endIndex = subListStartIndex + batchSize;
      if(endIndex > usernames.size()) {
        endIndex = usernames.size();
      }
      // Each batch is copied into its own array, so the batches do not depend on the source list
      // after they are built.
      batches.add(usernames.subList(subListStartIndex, endIndex).toArray(new String[0]));
    }
    return batches;
  }

  private static Query queryForAllActiveUsers() {
    // Only users whose active field equals true are selected.
    Criteria criteria = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq("active",
        TypedValues.tvBoolean(Boolean.TRUE));
    return TypedValueQuery.builder()
        .criteria(criteria)
        .page(0, -1)
        .build();
  }

  public String getLocalUrl() {
    // This is the same base URI that the connection manager compares against an environment URL
    // when it checks for a self-connection.
    return ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getBaseUri();
  }
}
