/*
 * Writes audit records for connected environments and their requests to two named log4j audit
 * categories, and writes error records at ERROR level to a logger named after the class. Each
 * method builds a ConnectedEnvironmentAuditLogEvent or a ConnectedEnvironmentRequestAuditLogEvent
 * from its inputs and logs that event's getElements(). When INFO is off for an audit category, the
 * audit writes return before the event is built. The error-level writes build their event every
 * time and leave any filtering to log4j. Each combined logRequestError overload writes to the
 * request audit log first and then to the error logger.
 */
package com.torneno.connectedenvironments.logging;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestBuilder;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public final class DevOpsInfrastructureAuditLogger {

	public static final String LOG_NAME = "com.appian.audit.devops-infrastructure";
	public static final String REQUEST_LOG_NAME = "com.appian.audit.devops-infrastructure-request";

	/**
	 * Environment audit category, written only by log.
	 */
	static final Logger CE_LOG = Logger.getLogger(LOG_NAME);
	/**
	 * Request audit category, shared by the request, error and timeout methods.
	 */
	static final Logger CE_REQUEST_LOG = Logger.getLogger(REQUEST_LOG_NAME);
	/**
	 * Named after this class, not after an audit category; it receives the ERROR-level copies of
	 * request errors.
	 */
	static final Logger CE_STDOUT_LOG = Logger.getLogger(DevOpsInfrastructureAuditLogger.class);

	private DevOpsInfrastructureAuditLogger() {
		// deny construction
	}

	/**
	 * Returns before the event is constructed when INFO is off, so disabled audit logging builds
	 * nothing.
	 */
	public static void log(ConnectedEnvironmentAuditLogEvent.EventType type, ConnectedEnvironment env) {
		if (!CE_LOG.isInfoEnabled()) {
			return;
		}
		ConnectedEnvironmentAuditLogEvent event = new ConnectedEnvironmentAuditLogEvent(env, type);
		CE_LOG.info(event.getElements());
	}

	public static void logRequest(ConnectedEnvironmentRequest req) {
		if (!CE_REQUEST_LOG.isInfoEnabled()) {
			return;
		}
		ConnectedEnvironmentRequestAuditLogEvent event = new ConnectedEnvironmentRequestAuditLogEvent(req);
		CE_REQUEST_LOG.info(event.getElements());
	}

	/**
	 * The audit entry is built from the context and message alone, while the error-logger entry
	 * also carries the request.
	 */
	public static void logRequestError(ConnectedEnvironmentAuthenticationContext ctx, String errorMessage, ConnectedEnvironmentRequest request) {
		logRequestErrorToAuditLog(ctx, errorMessage);
		logRequestErrorToStdOut(ctx, errorMessage, request);
	}

	public static void logRequestErrorToAuditLog(ConnectedEnvironmentAuthenticationContext ctx, String errorMessage) {
		if (!CE_REQUEST_LOG.isInfoEnabled()) {
			return;
		}
		ConnectedEnvironmentRequestAuditLogEvent errorEvent = new ConnectedEnvironmentRequestAuditLogEvent(ctx, errorMessage);
		CE_REQUEST_LOG.info(errorEvent.getElements());
	}

	public static void logRequestErrorToStdOut(ConnectedEnvironmentAuthenticationContext ctx, String errorMessage) {
		ConnectedEnvironmentRequestAuditLogEvent errorEvent = new ConnectedEnvironmentRequestAuditLogEvent(ctx, errorMessage);
		CE_STDOUT_LOG.error(errorEvent.getElements());
	}

	public static void logRequestErrorToStdOut(ConnectedEnvironmentAuthenticationContext ctx, String errorMessage,
			ConnectedEnvironmentRequest request) {
		ConnectedEnvironmentRequestAuditLogEvent errorEvent = new ConnectedEnvironmentRequestAuditLogEvent(ctx, errorMessage, request);
		CE_STDOUT_LOG.error(errorEvent.getElements());
	}

	/**
	 * Only the error-logger entry gets the throwable, so the stack trace appears there and not in
	 * the audit category.
	 */
	public static void logRequestError(HttpServletRequest servletRequest, Throwable throwable, String errorMessage) {
		logRequestErrorToAuditLog(servletRequest, errorMessage);
		logRequestErrorToStdOut(servletRequest, throwable, errorMessage);
	}

	public static void logRequestErrorToAuditLog(HttpServletRequest servletRequest, String errorMessage) {
		if (!CE_REQUEST_LOG.isInfoEnabled()) {
			return;
		}
		ConnectedEnvironmentRequestAuditLogEvent errorEvent = new ConnectedEnvironmentRequestAuditLogEvent(servletRequest, errorMessage);
		CE_REQUEST_LOG.info(errorEvent.getElements());
	}

	public static void logRequestErrorToStdOut(HttpServletRequest servletRequest, Throwable throwable, String errorMessage) {
		ConnectedEnvironmentRequestAuditLogEvent errorEvent = new ConnectedEnvironmentRequestAuditLogEvent(servletRequest, errorMessage);
		CE_STDOUT_LOG.error(errorEvent.getElements(), throwable);
	}

	public static void logRequestErrorToStdOut(ConnectedEnvironmentRequest request, String message) {
		ConnectedEnvironmentRequestAuditLogEvent errorEvent = new ConnectedEnvironmentRequestAuditLogEvent(request, message);
		CE_STDOUT_LOG.error(errorEvent.getElements());
	}

	public static void logRequestError(ConnectedEnvironmentRequest request, String message) {
		logRequestErrorToAuditLog(request, message);
		logRequestErrorToStdOut(request, message);
	}

	public static void logRequestErrorToAuditLog(ConnectedEnvironmentRequest request, String message) {
		if (!CE_REQUEST_LOG.isInfoEnabled()) {
			return;
		}
		ConnectedEnvironmentRequestAuditLogEvent errorEvent = new ConnectedEnvironmentRequestAuditLogEvent(request, message);
		CE_REQUEST_LOG.info(errorEvent.getElements());
	}

	/**
	 * Builds a request that holds only the URL and request type, so a failure known just by those
	 * two values can reuse the request-based overloads and write both an audit entry and an
	 * error-logger entry.
	 */
	public static void logRequestErrorForUrl(String url,
			String errorMessage,
			ConnectedEnvironmentRequest.RequestType requestType) {
		logRequestError(new ConnectedEnvironmentRequestBuilder().setUrl(url).setRequestType(requestType).build(), errorMessage);
	}

	/**
	 * Uses the same one-argument event constructor as logRequest, so a timeout record differs from
	 * a normal request record only by what the request itself holds.
	 */
	public static void logRequestTimeOut(ConnectedEnvironmentRequest request) {
		if (!CE_REQUEST_LOG.isInfoEnabled()) {
			return;
		}
		ConnectedEnvironmentRequestAuditLogEvent timeOutEvent = new ConnectedEnvironmentRequestAuditLogEvent(request);
		CE_REQUEST_LOG.info(timeOutEvent.getElements());
	}

}
