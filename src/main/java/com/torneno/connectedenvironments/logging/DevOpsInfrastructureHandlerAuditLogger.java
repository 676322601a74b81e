/*
 * Writes audit events for calls that pass through connected-environment handlers. It covers
 * outbound calls to another environment and inbound calls received from one, each with a before
 * record and an after record. Every public entry point goes through one of three auditEventWith
 * overloads, which turn an entity, a DTO or loose values into a
 * ConnectedEnvironmentHandlerAuditLogEvent.Builder; the caller then sets direction, phase and any
 * error fields and builds the event. Finished events go to the handler audit category through log,
 * which drops them when INFO is off. Error events are also written at ERROR level to a logger
 * named after the class through logToStdOut.
 */
package com.torneno.connectedenvironments.logging;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationException;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServlet;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.connectedenvironments.handler.ConnectionRequestHandler;
import com.torneno.connectedenvironments.handler.DefaultErrorHandler;
import com.torneno.connectedenvironments.handler.FeatureRegistryHandler;
import com.torneno.connectedenvironments.handler.PublicKeyHandler;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.type.cdt.ConnectedEnvironmentDto;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public final class DevOpsInfrastructureHandlerAuditLogger {

	public static final String LOG_NAME = "com.appian.audit.devops-infrastructure-handler";
	private static final Logger CE_HANDLER_LOG = Logger.getLogger(LOG_NAME);
	private static final Logger CE_STDOUT_LOG = Logger.getLogger(DevOpsInfrastructureHandlerAuditLogger.class);

	/**
	 * Built once when the class loads, from three handlers' operation names; isFeatureRequest
	 * treats every path outside this set as a feature call.
	 */
	static final Set<String> NON_FEATURE_REQUEST_PATHS = Stream.of(ConnectionRequestHandler.REQUEST_OPERATION, FeatureRegistryHandler.HANDLER_NAME, PublicKeyHandler.PUBLIC_KEY_OPERATION).collect(Collectors.toSet());
	/**
	 * Used when an exception has a blank message or no message.
	 */
	static final String DEFAULT_EXCEPTION_MESSAGE = "FEATURE_THREW_EXCEPTION";
	/**
	 * The audit entry uses this combined message for both cases; only the error-logger entry picks
	 * between the two public messages below.
	 */
	static final String FEATURE_MISSING_MESSAGE = "FEATURE_NOT_FOUND_OR_DISABLED";

	public static final String FEATURE_DISABLED_MESSAGE = "FEATURE_DISABLED";
	public static final String FEATURE_NOT_FOUND_MESSAGE = "FEATURE_NOT_FOUND";

	private DevOpsInfrastructureHandlerAuditLogger() {
		// deny construction
	}

	/**
	 * Matching uses String equality, so it is exact and case-sensitive.
	 */
	public static boolean isFeatureRequest(String featurePath) {
		return !NON_FEATURE_REQUEST_PATHS.contains(featurePath);
	}

	/**
	 * The entity overload passes a null status, so outbound before-records carry no status code.
	 */
	public static void logOutgoingBefore(String featurePath, String subPath, ConnectedEnvironment environment) {
		ConnectedEnvironmentHandlerAuditLogEvent event = auditEventWith(featurePath, subPath, environment).outbound().before().build();
		log(event);
	}

	/**
	 * The environment fields are read here inline, not through the entity overload, because that
	 * overload always passes a null status and this record needs the response's status code.
	 */
	public static void logOutgoingAfter(String featurePath, String subPath, ConnectedEnvironment environment, HttpResponse response) {
		Long environmentId = null;
		String environmentUrl = StringUtils.EMPTY;
		String environmentName = StringUtils.EMPTY;
		String lastActionIp = StringUtils.EMPTY;
		if (environment != null) {
			environmentId = environment.getId();
			environmentUrl = environment.getUrl();
			environmentName = environment.getName();
			lastActionIp = environment.getLastActionIp();
		}
		// The response must be non-null, since its status line is read without a check.
		ConnectedEnvironmentHandlerAuditLogEvent.Builder eventBuilder = auditEventWith(featurePath, subPath,
				environmentId, environmentUrl, environmentName, lastActionIp,
				response.getStatusLine().getStatusCode());
		ConnectedEnvironmentHandlerAuditLogEvent auditEvent = eventBuilder.outbound().after().build();
		log(auditEvent);
		// Only the first error header's value becomes the message; a response without the header
		// writes just the audit entry.
		Header[] errorHeaders = response.getHeaders(ConnectedEnvironmentsServlet.ERROR_HEADER);
		if (errorHeaders.length != 0) {					//Guard checking for error header as it doesn't exist in every response
			// Continues from the builder already used for the audit entry and adds the error flag
			// and message.
			ConnectedEnvironmentHandlerAuditLogEvent stdOutEvent =
					eventBuilder.outbound().after().isError().errorMessage(errorHeaders[0].getValue()).build();
			logToStdOut(stdOutEvent);
		}
	}

	/**
	 * The context must be non-null, but a null DTO inside it is handled and gives empty
	 * environment fields; no status exists before the call, so null is passed.
	 */
	public static void logIncomingBefore(String featurePath, String subPath, ConnectedEnvironmentAuthenticationContext authenticationContext) {
		ConnectedEnvironmentDto environment = authenticationContext.getConnectedEnvironment();
		ConnectedEnvironmentHandlerAuditLogEvent event = auditEventWith(featurePath, subPath, environment, null).inbound().before().build();
		log(event);
	}

	public static void logIncomingFeatureRequestError(HttpServletRequest request, String featureBasePath, String subPath, Throwable e,
			ConnectedEnvironmentAuthenticationContext authenticationContext) {

		// Without a resolved environment, the only identity left is the client's remote address,
		// which goes into the event's lastActionIp field.
		if (authenticationContext != null && authenticationContext.getConnectedEnvironment() != null) {
			ConnectedEnvironmentDto environmentDto = authenticationContext.getConnectedEnvironment();
			logIncomingAfterAuthenticationError(featureBasePath, subPath, environmentDto, e);
		} else {
			logIncomingAfterAuthenticationError(featureBasePath, subPath, request.getRemoteAddr(), e);
		}
	}

	public static void logIncomingAfter(HttpServletResponse response, String featureBasePath, String subPath,
			ConnectedEnvironmentAuthenticationContext authenticationContext, ConnectedEnvironmentsHandler handler) {

		// The DefaultErrorHandler case is logged as an error to both sinks, and the status then
		// picks the error-logger message: for example 404 gives FEATURE_NOT_FOUND and 403 gives
		// FEATURE_DISABLED.
		if (handler instanceof DefaultErrorHandler) {
			logIncomingNotFoundError(featureBasePath, subPath, authenticationContext, response.getStatus());
			logIncomingNotFoundOrDisabledErrorToStdOut(featureBasePath, subPath, authenticationContext, response.getStatus());
		} else {
			logIncomingAfterSuccess(featureBasePath, subPath, authenticationContext, response.getStatus());
		}
	}

	/**
	 * Writes the same error event to both sinks, but only the error logger receives the throwable
	 * and its stack trace.
	 */
	private static void logIncomingAfterAuthenticationError(String featurePath, String subPath, ConnectedEnvironmentDto environment,
			Throwable throwable) {
		ConnectedEnvironmentHandlerAuditLogEvent event = auditEventWith(featurePath, subPath, environment, null).inbound()
				.after()
				.isError()
				.errorMessage(getExceptionMessage(throwable))
				.build();
		log(event);
		logToStdOut(event, throwable);
	}

	/**
	 * Id, URL, name and status are passed as null, so unlike the DTO path these fields stay null,
	 * not empty strings.
	 */
	private static void logIncomingAfterAuthenticationError(String featurePath, String subPath, String ipAddress, Throwable throwable) {
		ConnectedEnvironmentHandlerAuditLogEvent event = auditEventWith(featurePath, subPath, null, null,
				null, ipAddress, null).inbound()
				.after()
				.isError()
				.errorMessage(getExceptionMessage(throwable))
				.build();
		log(event);
		logToStdOut(event, throwable);
	}

	private static void logIncomingAfterSuccess(String featurePath, String subPath,
			ConnectedEnvironmentAuthenticationContext authenticationContext,
			int statusCode) {
		// The context is dereferenced without a check here, so a null context throws
		// NullPointerException.
		ConnectedEnvironmentDto environment = authenticationContext.getConnectedEnvironment();
		ConnectedEnvironmentHandlerAuditLogEvent event = auditEventWith(featurePath, subPath, environment, statusCode)
				.inbound()
				.after()
				.build();
		log(event);
	}

	private static void logIncomingNotFoundError(String featureBasePath, String subPath,
			ConnectedEnvironmentAuthenticationContext authenticationContext,
			int statusCode) {
		ConnectedEnvironmentHandlerAuditLogEvent event = auditEventWith(featureBasePath, subPath,
				authenticationContext.getConnectedEnvironment(), statusCode)
				.inbound()
				.isError()
				.errorMessage(FEATURE_MISSING_MESSAGE)
				.after()
				.build();
		log(event);
	}

	private static void logIncomingNotFoundOrDisabledErrorToStdOut(String featureBasePath, String subPath,
			ConnectedEnvironmentAuthenticationContext authenticationContext,
			int statusCode) {
		// Only a status of exactly 404 maps to not found; any other status, such as 200 or 500, is
		// reported as disabled.
		String errorMessage = statusCode == HttpServletResponse.SC_NOT_FOUND ? FEATURE_NOT_FOUND_MESSAGE : FEATURE_DISABLED_MESSAGE;
		ConnectedEnvironmentHandlerAuditLogEvent event = auditEventWith(featureBasePath, subPath,
				authenticationContext.getConnectedEnvironment(), statusCode)
				.inbound()
				.isError()
				.errorMessage(errorMessage)
				.after()
				.build();
		logToStdOut(event);
	}

	/**
	 * Callers build the event before this check, so the check saves only the write itself.
	 */
	private static void log(ConnectedEnvironmentHandlerAuditLogEvent event) {
		if (!CE_HANDLER_LOG.isInfoEnabled()) {
			return;
		}
		CE_HANDLER_LOG.info(event.getElements());
	}

	/**
	 * No level check here; log4j's own configuration decides whether ERROR entries appear.
	 */
	private static void logToStdOut(ConnectedEnvironmentHandlerAuditLogEvent event) {
		CE_STDOUT_LOG.error(event.getElements());
	}

	private static void logToStdOut(ConnectedEnvironmentHandlerAuditLogEvent event, Throwable throwable) {
		CE_STDOUT_LOG.error(event.getElements(), throwable);
	}

	/**
	 * Never sets a status code, so this overload serves only records made before a response
	 * exists.
	 */
	private static ConnectedEnvironmentHandlerAuditLogEvent.Builder auditEventWith(String featurePath, String subPath,
			ConnectedEnvironment environment) {
		Long environmentId = null;
		String environmentUrl = StringUtils.EMPTY;
		String environmentName = StringUtils.EMPTY;
		String lastActionIp = StringUtils.EMPTY;
		if (environment != null) {
			environmentId = environment.getId();
			environmentUrl = environment.getUrl();
			environmentName = environment.getName();
			lastActionIp = environment.getLastActionIp();
		}

		return auditEventWith(featurePath, subPath, environmentId, environmentUrl, environmentName, lastActionIp, null);
	}

	private static ConnectedEnvironmentHandlerAuditLogEvent.Builder auditEventWith(String featurePath, String subPath,
			ConnectedEnvironmentDto environmentDto, Integer statusCode) {
		Long environmentId = null;
		String environmentUrl = StringUtils.EMPTY;
		String environmentName = StringUtils.EMPTY;
		String lastActionIp = StringUtils.EMPTY;
		if (environmentDto != null) {
			// Each field is read through its own runAsAdmin call, four calls in all, while the
			// entity overload calls the getters directly.
			environmentId = SpringSecurityContextHelper.runAsAdmin(environmentDto::getId);
			environmentUrl = SpringSecurityContextHelper.runAsAdmin(environmentDto::getUrl);
			environmentName = SpringSecurityContextHelper.runAsAdmin(environmentDto::getName);
			lastActionIp = SpringSecurityContextHelper.runAsAdmin(environmentDto::getLastActionIp);
		}

		return auditEventWith(featurePath, subPath, environmentId, environmentUrl, environmentName, lastActionIp, statusCode);
	}

	/**
	 * All three overloads end here; a null status skips the statusCode call, so the builder's own
	 * default stays in place.
	 */
	private static ConnectedEnvironmentHandlerAuditLogEvent.Builder auditEventWith(String featurePath, String subPath,
			Long environmentId, String environmentUrl, String environmentName, String lastActionIp, Integer statusCode) {
		ConnectedEnvironmentHandlerAuditLogEvent.Builder partiallyDoneBuilder = ConnectedEnvironmentHandlerAuditLogEvent.builder()
				.feature(featurePath)
				.subPath(subPath)
				.environmentId(environmentId)
				.environmentName(environmentName)
				.environmentUrl(environmentUrl)
				.lastActionIp(lastActionIp);
		if (statusCode != null) {
			partiallyDoneBuilder.statusCode(statusCode);
		}
		return partiallyDoneBuilder;
	}

	/**
	 * If exception is ConnectedEnvironmentAuthenticationException it means exception was thrown during authentication and in such case
	 * the name of its reason is returned. Otherwise the message of the root cause (or of the exception itself) is returned
	 * @param e exception that was thrown during processing
	 * @return name of ConnectedEnvironmentAuthenticationException.Reason enum, the exception message, or a default message when that is blank
	 */
	private static String getExceptionMessage(Throwable e) {
		// The authentication check comes first, so its reason name wins even when the exception
		// has a cause. Example: a RuntimeException wrapping an IOException with message "refused"
		// yields "refused", and a cause-free exception with a null message yields
		// FEATURE_THREW_EXCEPTION.
		if (e instanceof ConnectedEnvironmentAuthenticationException) {
			return ((ConnectedEnvironmentAuthenticationException) e).getReason().name();
		}

		Throwable rootCause = ExceptionUtils.getRootCause(e);
		String errorMessage = rootCause == null ? e.getMessage() : rootCause.getMessage();
		return StringUtils.isBlank(errorMessage) ? DEFAULT_EXCEPTION_MESSAGE : errorMessage;
	}

}
