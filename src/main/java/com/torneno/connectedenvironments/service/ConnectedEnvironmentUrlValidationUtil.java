package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.connectedenvironments.request.DuplicateRequestException;
import com.torneno.connectedenvironments.request.UrlFormatter;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.util.BundleUtils;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.utils.URIBuilder;

/**
 * Validation helpers for the URL of a new connected environment. Results are dictionaries holding
 * "isValid" and, on failure, a localized "validationMessage".
 */
public final class ConnectedEnvironmentUrlValidationUtil {

  public final static String BUNDLE_PATH = "text.java.com.torneno.core.connectedenvironments.ConnectNewEnvironment";
  public final static String VALIDATION_MESSAGE_KEY_BASE_PATH = "connectionButton.url.validations.";
  public final static String CURRENT_ENVIRONMENT_VALIDATION_PATH = "currentEnvironment";
  public final static String PENDING_INCOMING_REQUEST_VALIDATION_PATH = "pendingIncomingRequest";
  public final static String PENDING_OUTGOING_REQUEST_VALIDATION_PATH = "pendingOutgoingRequest";
  public final static String EXISTING_ESTABLISHED_CONNECTION_VALIDATION_PATH = "establishedConnection";
  public final static String INVALID_SCHEMA_VALIDATION_PATH = "invalidSchema";

  public final static String URL_TOO_LONG_VALIDATION_PATH = "tooLong";
  public final static String ILLEGAL_CHARACTERS_VALIDATION_PATH = "illegalCharacters";
  private final static String HTTP_SCHEME = "http";
  public final static String HTTPS_SCHEME = "https";
  public final static String IS_VALID_KEY = "isValid";
  public final static String VALIDATION_MESSAGE_KEY = "validationMessage";
  private static final int MAX_URL_LENGTH = 2000;
  /**
   * Matches any single character outside the allowed URL set, so one stray character fails the
   * whole URL. '?', '#', '%', '$' and whitespace are all outside the set, which rejects query
   * strings, fragments and percent-encoded input.
   */
  private static final Pattern ILLEGAL_CHARACTERS_PATTERN = Pattern.compile("[^A-Za-z0-9\\-._~:/\\[\\]@!&'()*+,;=]");

  private ConnectedEnvironmentUrlValidationUtil() {
  }

  /**
   * Checks if the feature toggle for self connections is enabled, if it not and the current connection builds to the current environment
   * the connection is invalid.
   *
   * @param currentEnvironmentUri   The url of the current environment.
   * @param newConnectionUrlString  The connection url
   * @return boolean indicating whether url is invalid.
   * @throws URISyntaxException     if the newConnectionUrlString is an invalid uri.
   */
  public static boolean isInvalidSelfConnection(String currentEnvironmentUri, String newConnectionUrlString) throws URISyntaxException {
    // The toggle is read on every call, so a change to it applies without a restart of this class.
    boolean selfConnectionEnabled =
      ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class)
        .isConnectedEnvironmentsSelfConnectionEnabled();

    // When self connections are enabled, the URLs are never parsed, so no URISyntaxException can
    // be thrown.
    return (!selfConnectionEnabled && isSelfConnection(currentEnvironmentUri, newConnectionUrlString));
  }

  /**
   * Checks if the connection url points to the same host as the current environment.
   *
   * @param currentEnvironmentUri   The url of the current environment.
   * @param newConnectionUrlString  The connection url
   * @return boolean indicating if url matches the current environment.
   * @throws URISyntaxException     if the newConnectionUrlString is an invalid uri.
   */
  public static boolean isSelfConnection(String currentEnvironmentUri, String newConnectionUrlString) throws URISyntaxException {
    final String formattedNewConnectionUrl = UrlFormatter.format(newConnectionUrlString);
    final URIBuilder newConnectionBuilder = new URIBuilder(formattedNewConnectionUrl);
    final URIBuilder currentEnvironmentBuilder = new URIBuilder(UrlFormatter.format(currentEnvironmentUri));

    // Only hosts are compared, so a different port, scheme or path on the same host still counts
    // as a self connection.
    return newConnectionBuilder.getHost().equals(currentEnvironmentBuilder.getHost());
  }

  /**
   * Returns a Value<Dictionary> object with the validations 'isValid' and 'validationMessage' (if applicable) key value pairs 
   * @param newConnectionUrlString  The connection url
   * @param locale                  The locale to fetch the validations as per the user language preference 
   * @return Value<Dictionary>       Validation information for the connection url
   */
  static Value<Dictionary> validateNewConnectionUrl(String newConnectionUrlString, Locale locale,
    ConnectedEnvironmentsServiceProvider connectionServiceProvider) {
    // A null url is treated as valid
    if (newConnectionUrlString == null) {
      // The result holds only isValid=true, with no message key, and no bundle is loaded.
      return createValidValidationResult();
    }

    final ResourceBundle bundle = BundleUtils.getBundle(BUNDLE_PATH, locale);
    // Checks run in a fixed order and the first failure is returned. The cheap string checks come
    // first, then URI parsing and configuration, and the DAO lookups run last, only for URLs that
    // passed the earlier checks.
    Optional<Value<Dictionary>> validation = isUrlTooLongOrContainsInvalidCharacter(bundle, newConnectionUrlString);
    if (validation.isPresent()) return validation.get();
    validation = isInvalidSchemaOrCurrentEnvironment(bundle, newConnectionUrlString);
    if (validation.isPresent()) return validation.get();
    validation = existingPendingRequestOrEstablishedConnection(bundle, newConnectionUrlString, connectionServiceProvider);

    return validation.orElseGet(ConnectedEnvironmentUrlValidationUtil::createValidValidationResult);
  }

  private static String getValidationMessage(ResourceBundle bundle, String path) {
    return BundleUtils.getText(bundle, VALIDATION_MESSAGE_KEY_BASE_PATH + path);
  }

  /**
   * The message key is added only when validationPath is non-null, whatever isValid is.
   */
  private static Value<Dictionary> createValidationResult(ResourceBundle bundle, boolean isValid, String validationPath) {
    FluentDictionary validationDictionary = new FluentDictionary();

    if (isValid) {
      validationDictionary.put(IS_VALID_KEY, Value.TRUE);
    } else {
      validationDictionary.put(IS_VALID_KEY, Value.FALSE);
    }

    if (validationPath != null) {
      final String validationMessage = getValidationMessage(bundle, validationPath);
      validationDictionary.put(VALIDATION_MESSAGE_KEY, Type.STRING.valueOf(validationMessage));
    }

    return validationDictionary.toValue();
  }

  private static Value<Dictionary> createValidValidationResult() {
    return FluentDictionary.create()
      .put(IS_VALID_KEY, Value.TRUE)
      .toValue();
  }

  /**
   * https is accepted regardless of the current scheme, and http only when the current scheme is
   * also http.
   */
  private static boolean isValidSchema(String newUrlSchema, String currentSchema) {
    return (HTTP_SCHEME.equals(currentSchema) && HTTP_SCHEME.equals(newUrlSchema))
      || HTTPS_SCHEME.equals(newUrlSchema);
  }

  private static Optional<Value<Dictionary>> isUrlTooLongOrContainsInvalidCharacter(ResourceBundle bundle, String newConnectionUrlString) {
    // 2000 characters pass and 2001 fail. This check comes before the regex, so very long input is
    // never scanned.
    if (MAX_URL_LENGTH < newConnectionUrlString.length()) {
      return Optional.ofNullable(createValidationResult(bundle, false, URL_TOO_LONG_VALIDATION_PATH));
    }

    Matcher illegalCharacterMatch = ILLEGAL_CHARACTERS_PATTERN.matcher(newConnectionUrlString);
    boolean containsIllegalCharacters = illegalCharacterMatch.find();

    if (containsIllegalCharacters) {
      return Optional.ofNullable(createValidationResult(bundle, false, ILLEGAL_CHARACTERS_VALIDATION_PATH));
    }

    return Optional.empty();
  }

  private static Optional<Value<Dictionary>> isInvalidSchemaOrCurrentEnvironment(ResourceBundle bundle, String newConnectionUrlString) {
    try {
      final URIBuilder newUrlBuilder = new URIBuilder(newConnectionUrlString.trim());
      final String newUrlSchema = newUrlBuilder.getScheme();
      final SuiteConfiguration suiteConfiguration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
      final String currentSchema = suiteConfiguration.getScheme();

      // https urls are always allowed; http urls only when the current scheme is http
      if (newUrlSchema != null && !isValidSchema(newUrlSchema, currentSchema)) {
        return Optional.ofNullable(createValidationResult(bundle, false, INVALID_SCHEMA_VALIDATION_PATH));
      }

      String currentEnvironmentUri = suiteConfiguration.getBaseUri();
      if (isInvalidSelfConnection(currentEnvironmentUri, newConnectionUrlString)) {
        return Optional.ofNullable(createValidationResult(bundle, false, CURRENT_ENVIRONMENT_VALIDATION_PATH));
      }
    } catch (URISyntaxException e) {
      // A parse failure of either the new URL or the base URI is reported with the invalid-schema
      // message.
      return Optional.ofNullable(createValidationResult(bundle, false, INVALID_SCHEMA_VALIDATION_PATH));
    }

    return Optional.empty();
  }

  private static Optional<Value<Dictionary>> existingPendingRequestOrEstablishedConnection(
    ResourceBundle bundle, String newConnectionUrlString, ConnectedEnvironmentsServiceProvider connectionServiceProvider) {
    try {
      final String formattedNewConnectionUrl = UrlFormatter.format(newConnectionUrlString);
      final ConnectedEnvironmentRequestDao connectedEnvironmentRequestDao = connectionServiceProvider.getConnectedEnvironmentRequestDao();

      // Outgoing is checked before incoming, so when both are pending, the outgoing message is
      // reported.
      if (hasPendingOutgoingRequest(formattedNewConnectionUrl, connectedEnvironmentRequestDao)) {
        return Optional.ofNullable(createValidationResult(bundle, false, PENDING_OUTGOING_REQUEST_VALIDATION_PATH));
      } else if (hasPendingIncomingRequest(formattedNewConnectionUrl, connectedEnvironmentRequestDao)) {
        return Optional.ofNullable(createValidationResult(bundle, false, PENDING_INCOMING_REQUEST_VALIDATION_PATH));
      }

      final ConnectedEnvironmentDao connectedEnvironmentDao = connectionServiceProvider.getConnectedEnvironmentDao();
      // An established connection is only reported when no pending request exists for the URL.
      final Optional<ConnectedEnvironment> connection = connectedEnvironmentDao.findByUrl(formattedNewConnectionUrl);

      if (connection.isPresent()) {
        return Optional.ofNullable(createValidationResult(bundle, false, EXISTING_ESTABLISHED_CONNECTION_VALIDATION_PATH));
      }

    } catch (URISyntaxException e) {
      return Optional.ofNullable(createValidationResult(bundle, false, INVALID_SCHEMA_VALIDATION_PATH));
    }

    return Optional.empty();
  }

  /**
   * Check if there's an Outgoing request with an identical url in SENT state or an Incoming request in RECEIVED state
   * (i.e. pending), if there is throw DuplicateRequestException.
   *
   * @param   newConnectionUrlString          The connection url
   * @param   connectedEnvironmentRequestDao  The dao used to look up requests
   * @throws  DuplicateRequestException       if a pending request exists for the url
   */
  static void throwIfExistingPendingRequest(
    String newConnectionUrlString, ConnectedEnvironmentRequestDao connectedEnvironmentRequestDao) throws DuplicateRequestException {

    // The URL is looked up exactly as passed. validateNewConnectionUrl formats it before the same
    // lookups.
    if (hasPendingOutgoingRequest(newConnectionUrlString, connectedEnvironmentRequestDao)) {
      // The exception carries the message key, not translated text.
      throw new DuplicateRequestException(VALIDATION_MESSAGE_KEY_BASE_PATH + PENDING_OUTGOING_REQUEST_VALIDATION_PATH);
    } else if (hasPendingIncomingRequest(newConnectionUrlString, connectedEnvironmentRequestDao)) {
      throw new DuplicateRequestException(VALIDATION_MESSAGE_KEY_BASE_PATH + PENDING_INCOMING_REQUEST_VALIDATION_PATH);
    }
  }

  static boolean hasPendingOutgoingRequest(String newConnectionUrlString, ConnectedEnvironmentRequestDao connectedEnvironmentRequestDao) {
    final Optional<ConnectedEnvironmentRequest> outgoingRequest =
      connectedEnvironmentRequestDao.findByUrl(newConnectionUrlString, ConnectedEnvironmentRequest.RequestType.OUTGOING);

    // Only a SENT outgoing request counts as pending. Any other status lets the URL through.
    return outgoingRequest.isPresent() && ConnectedEnvironmentRequest.Status.SENT.equals(outgoingRequest.get().getStatus());
  }

  static boolean hasPendingIncomingRequest(String newConnectionUrlString, ConnectedEnvironmentRequestDao connectedEnvironmentRequestDao) {
    final Optional<ConnectedEnvironmentRequest> incomingRequest =
      connectedEnvironmentRequestDao.findByUrl(newConnectionUrlString, ConnectedEnvironmentRequest.RequestType.INCOMING);

    // Only a RECEIVED incoming request counts as pending.
    return incomingRequest.isPresent() && ConnectedEnvironmentRequest.Status.RECEIVED.equals(incomingRequest.get().getStatus());
  }
}
