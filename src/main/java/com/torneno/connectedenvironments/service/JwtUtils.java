/*
 * Builds, signs and verifies the tokens exchanged with connected environments, and moves them in
 * and out of HTTP Authorization headers. Each builder method creates a DateProvider so its token
 * is valid from now until MINUTES_UNTIL_EXPIRATION minutes later, uses the local base URL as
 * issuer and the remote URL as audience, and signs with the given KeyPair. On the receiving side,
 * verify checks a token's signature and audience against this server's base URI. toRequest and
 * toRequestForConnectionNotification then map the verified token's claims onto a
 * ConnectedEnvironmentRequest. JwtUtils keeps no mutable state of its own.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.notification.Notification;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestBuilder;
import com.torneno.securetoken.Token;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.security.KeyPair;
import java.security.PublicKey;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.apache.log4j.Logger;

public final class JwtUtils {
  /**
   * Claim names are used both when building tokens and when reading them in toRequest, so renaming
   * one changes the claims that toRequest looks for.
   */
  public static final String INITIATOR_NAME = "initiatorName";
  public static final String INITIATOR_IP = "initiatorIp";
  public static final String INITIATOR_USERNAME = "initiatorUsername";
  public static final String NONCE = "nonce";
  public static final String APPROVER_NAME = "approverName";
  public static final String APPROVER_USERNAME = "approverUsername";
  public static final String APPROVER_IP = "approverIp";
  public static final String DECISION_DATE = "decisionDate";
  public static final String NAME = "name";
  public static final String REQUEST_TYPE = "requestType";
  public static final String REQUEST_STATUS = "requestStatus";
  /**
   * The "expirationDate" claim carries the request's expiration, not the token's exp.
   */
  public static final String EXPIRATION_DATE = "expirationDate";
  /**
   * Used in place of a nonce claim, because the notification tokens built by buildNotificationJwt
   * carry no nonce.
   */
  private static final String DUMMY_NONCE = "dummy_nonce";

  /**
   * Validity window of every token built here: nbf is the build time and exp is five minutes after
   * it.
   */
  public static final int MINUTES_UNTIL_EXPIRATION = 5;

  private static final Logger LOG = Logger.getLogger(JwtUtils.class);

  /**
   * The private constructor blocks instantiation, so all use goes through the static members.
   */
  private JwtUtils() {
  }

  /**
   * Takes both dates from one Calendar reading, so the window is exactly minutesUntilExpiration
   * minutes long and does not drift between two clock reads.
   */
  public static class DateProvider {
    private java.util.Date notBeforeDate;
    private java.util.Date expirationDate;

    public DateProvider(int minutesUntilExpiration) {
      Calendar dynamicDate = Calendar.getInstance();
      this.notBeforeDate = dynamicDate.getTime();

      // Calendar.add carries minute overflow into hours and days. A negative argument would put
      // the expiration before the not-before date.
      dynamicDate.add(Calendar.MINUTE, minutesUntilExpiration);
      this.expirationDate = dynamicDate.getTime();
    }

    public java.util.Date getNotBeforeDate() {
      // Each getter returns a new object, so callers cannot change the stored dates. The object is
      // a java.sql.Date, which is a subclass of java.util.Date.
      return new Date(this.notBeforeDate.getTime());
    }

    public java.util.Date getExpirationDate() {
      return new Date(this.expirationDate.getTime());
    }
  }

  /**
   * Verifies a secure token
   *
   * @param publicKey key used to check the token signature
   * @param jwtString String that contains the secure token
   * @return Token that represents the secure token
   */
  static Token verify(PublicKey publicKey, String jwtString) {
    // The expected audience is this server's base URI, so a token addressed to any other
    // environment fails verification.
    SuiteConfiguration appianConfig = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    String baseUri = appianConfig.getBaseUri();

    LOG.debug("Starting token verification. BaseUri: " + baseUri);
    // withLeeway(15L) sets the verifier's tolerance for small clock differences when it checks the
    // token's time claims.
    return Token.verifier()
        .withToken(jwtString)
        .withAudience(baseUri)
        .withLeeway(15L)
        .verify(publicKey);
  }

  public static ConnectedEnvironmentRequest toRequest(
      ConnectedEnvironmentRequest.Status status, ConnectedEnvironmentRequest.RequestType requestType,
      ConnectedEnvironmentAuthenticationContext authenticationContext) {
    // The issuer claim becomes the request URL and nbf becomes the initiated date. The expiration
    // comes from the custom expirationDate claim, not from exp. The initiator IP is taken from the
    // incoming connection, not from the token. Both dates are converted to java.sql.Date for the
    // request record.
    Token jwt = authenticationContext.getToken();
    return new ConnectedEnvironmentRequestBuilder()
        .setUrl(jwt.getStringClaim("iss"))
        .setName(jwt.getStringClaim(NAME))
        .setNonce(jwt.getStringClaim(NONCE))
        .setInitiatorUsername(jwt.getStringClaim(INITIATOR_USERNAME))
        .setInitiatedDate(new java.sql.Date(jwt.getDateClaim("nbf").getTime()))
        .setExpirationDate(new java.sql.Date(jwt.getDateClaim(EXPIRATION_DATE).getTime()))
        .setInitiatorName(jwt.getStringClaim(INITIATOR_NAME))
        .setInitiatorIp(authenticationContext.getRemoteIpAddress())
        .setRequestType(requestType)
        .setStatus(status)
        .build();
  }

  static ConnectedEnvironmentRequest toRequestForConnectionNotification(String url,
      ConnectedEnvironmentRequest.Status status, ConnectedEnvironmentRequest.RequestType requestType,
      ConnectedEnvironmentAuthenticationContext authenticationContext) {
    // Unlike toRequest, this stores the dummy nonce and sets the expiration to the current time.
    // setUrl is called twice, first with the issuer claim and last with the url argument.
    Token jwt = authenticationContext.getToken();
    return new ConnectedEnvironmentRequestBuilder()
        .setUrl(jwt.getStringClaim("iss"))
        .setName(jwt.getStringClaim(NAME))
        .setNonce(DUMMY_NONCE)
        .setInitiatorUsername(jwt.getStringClaim(INITIATOR_USERNAME))
        .setInitiatedDate(new java.sql.Date(jwt.getDateClaim("nbf").getTime()))
        .setExpirationDate(ConnectedEnvironmentPersistenceUtil.getDateNow())
        .setInitiatorName(jwt.getStringClaim(INITIATOR_NAME))
        .setInitiatorIp(authenticationContext.getRemoteIpAddress())
        .setRequestType(requestType)
        .setStatus(status)
        .setUrl(url)
        .build();
  }

  /**
   * Builds an initial request token
   */
  static String buildInitialOutgoingRequestJwt(ConnectedEnvironmentRequest request, String myBaseUrl, String myName,
      KeyPair keys) {
    // The status claim is always RECEIVED, whatever the local request's status is. The request's
    // own expiration travels in the expirationDate claim, which toRequest reads back on the
    // receiving side. The audience, request.getUrl(), must equal the remote base URI, or the
    // remote verify call rejects the token.
    DateProvider dates = new DateProvider(MINUTES_UNTIL_EXPIRATION);

    LOG.debug("Initial outgoing request token audience: " + request.getUrl());
    return Token.builder()
        .withClaim(NAME, myName)
        .withClaim(NONCE, request.getNonce())
        .withClaim(INITIATOR_USERNAME, request.getInitiatorUsername())
        .withClaim(INITIATOR_NAME, request.getInitiatorName())
        .withClaim(REQUEST_TYPE, request.getRequestType().toString())
        .withClaim(EXPIRATION_DATE, request.getExpirationDate())
        .withClaim(REQUEST_STATUS, ConnectedEnvironmentRequest.Status.RECEIVED.toString())
        .withAudience(request.getUrl())
        .withExpiresAt(dates.getExpirationDate())
        .withNotBefore(dates.getNotBeforeDate())
        .withIssuer(myBaseUrl)
        .sign(keys);
  }

  /**
   * Builds a token addressed to the given connected environment.
   */
  static String fromConnectedEnvironment(ConnectedEnvironment ce, String myBaseUrl, String myName, String myUsername,
      KeyPair keys) {
    // Produces a minimal token with only the local name and username, plus the standard time,
    // issuer and audience claims. It has no nonce, request type or status.
    DateProvider dates = new DateProvider(MINUTES_UNTIL_EXPIRATION);

    return Token.builder()
        .withClaim(NAME, myName)
        .withClaim(INITIATOR_USERNAME, myUsername)
        .withAudience(ce.getUrl())
        .withExpiresAt(dates.getExpirationDate())
        .withNotBefore(dates.getNotBeforeDate())
        .withIssuer(myBaseUrl)
        .sign(keys);
  }

  /**
   * Builds an update request token
   */
  static String buildUpdateRequestJwt(ConnectedEnvironmentRequest request, String myBaseUrl, String myName, KeyPair keys, ConnectedEnvironmentRequest.Status status) {
    // Sends the approver's identity and the given status together with the request's nonce. The
    // caller chooses the status, unlike the initial token, which always says RECEIVED.
    DateProvider dates = new DateProvider(MINUTES_UNTIL_EXPIRATION);

    return Token.builder()
        .withClaim(NAME, myName)
        .withClaim(NONCE, request.getNonce())
        .withClaim(APPROVER_USERNAME, request.getApproverUsername())
        .withClaim(APPROVER_NAME, request.getApproverName())
        .withClaim(REQUEST_STATUS, status.toString())
        .withAudience(request.getUrl())
        .withNotBefore(dates.getNotBeforeDate())
        .withExpiresAt(dates.getExpirationDate())
        .withIssuer(myBaseUrl)
        .sign(keys);
  }

  /**
   * Builds a notification token
   *
   * @param notification the notification to describe in the token
   * @param keys keys used to sign the token
   * @return the signed token
   */
  public static String buildNotificationJwt(Notification notification, KeyPair keys) {
    // Issuer, audience and name all come from the notification itself, not from parameters. The
    // actor is placed in the initiator claims.
    DateProvider dates = new DateProvider(MINUTES_UNTIL_EXPIRATION);

    return Token.builder()
        .withClaim(NAME, notification.getLocalName())
        .withClaim(INITIATOR_USERNAME, notification.getActorUsername())
        .withClaim(INITIATOR_NAME, notification.getActorName())
        .withClaim(REQUEST_STATUS, notification.getStatus().toString())
        .withAudience(notification.getRemoteUrl())
        .withNotBefore(dates.getNotBeforeDate())
        .withExpiresAt(dates.getExpirationDate())
        .withIssuer(notification.getLocalUrl())
        .sign(keys);
  }

  public static String buildResponseJwt(String connectedEnvironmentUrl, String myBaseUrl, String myName, KeyPair keys, ConnectedEnvironmentRequest.Status status){
    DateProvider dates = new DateProvider(MINUTES_UNTIL_EXPIRATION);
    // Carries only the local name and the status, besides the standard time, issuer and audience
    // claims.
    return Token.builder()
        .withClaim(NAME, myName)
        .withClaim(REQUEST_STATUS, status.toString())
        .withAudience(connectedEnvironmentUrl)
        .withExpiresAt(dates.getExpirationDate())
        .withNotBefore(dates.getNotBeforeDate())
        .withIssuer(myBaseUrl)
        .sign(keys);
  }

  /**
   * Create a header object containing the input jwt as an Authorization Bearer HTTP Header
   *
   * @param jwt the JWT token to include in the Authorization HTTP Header
   * @return the http header containing just the Authorization header containing the jwt
   */
  public static ArrayList<Header> createHeadersWithJwtAuth(String jwt) {
    // The header value is the JWT_BEARER prefix directly followed by the token. getResponseToken
    // strips that same prefix, so the two methods must share the constant.
    ArrayList<Header> headers = new ArrayList<Header>();
    headers.add(new BasicHeader(ConnectedEnvironmentsAdminServiceImpl.JWT_AUTHORIZATION_TYPE, ConnectedEnvironmentsAdminServiceImpl.JWT_BEARER + jwt));
    return headers;
  }

  public static Optional<String> getResponseToken(HttpResponse response) {
    // Checks every header with the authorization name and returns the first one whose value starts
    // with the bearer prefix and still has text after it. Null values are skipped. A value that is
    // only the prefix is also skipped, because the remainder is empty.
    Header[] authHeaders = response.getHeaders(ConnectedEnvironmentsAdminServiceImpl.JWT_AUTHORIZATION_TYPE);
    for (Header h : authHeaders) {
      String value = h.getValue();
      if (value != null && value.startsWith(ConnectedEnvironmentsAdminServiceImpl.JWT_BEARER)) {
        String jwt = value.substring(ConnectedEnvironmentsAdminServiceImpl.JWT_BEARER.length());
        if (!jwt.isEmpty()) {
          return Optional.of(jwt);
        }
      }
    }

    // Either there are no auth headers or they're all malformed somehow
    return Optional.empty();
  }

}
