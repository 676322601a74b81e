package com.torneno.connectedenvironments.logging;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;

import java.util.Optional;

/**
 * Static helpers that build a product-metric key from a prefix, a category suffix, an event and an
 * outcome, and record it. Parts are joined with no separator, so every part, including an event
 * passed in by a caller, must carry its own leading dot. For example,
 * "devOpsInfrastructure.request.approved.success".
 */
public final class ConnectedEnvironmentsProductMetricsLogger {

	public static final String CONNECTED_ENVIRONMENTS_PRODUCT_METRICS_PREFIX = "devOpsInfrastructure";

	public static final String REQUEST_SUFFIX = ".request";
	public static final String CONNECTION_SUFFIX = ".connection";
	public static final String HANDLER_SUFFIX = ".handler.requestReceived";

	public static final String DELETED = ".deleted";
    public static final String SENT = ".sent";

    private static final String SUCCESS = ".success";
	private static final String ERROR = ".error";
	private static final String WITHDRAWN = ".withdrawn";
	private static final String APPROVED = ".approved";
	private static final String DENIED = ".denied";
	private static final String ENABLED = ".enabled";
	private static final String DISABLED = ".disabled";

	public static final int PRODUCT_METRICS_ERROR = 0;

	private ConnectedEnvironmentsProductMetricsLogger() {
		// deny construction
	}

	/**
	 * Records only the WITHDRAWN, APPROVED and DENIED statuses. Any other status, including null,
	 * records nothing.
	 */
	public static void logRequestEventSuccess(ConnectedEnvironmentRequest.Status status) {
		Optional<String> event = getRequestEventString(status);
		if (event.isPresent()) {
			ProductMetricsAggregatedDataCollector.recordData(CONNECTED_ENVIRONMENTS_PRODUCT_METRICS_PREFIX + REQUEST_SUFFIX + event.get() + SUCCESS);
		}
	}

	public static void logRequestEventError(ConnectedEnvironmentRequest.Status status) {
		Optional<String> event = getRequestEventString(status);
		if (event.isPresent()) {
			ProductMetricsAggregatedDataCollector.recordData(CONNECTED_ENVIRONMENTS_PRODUCT_METRICS_PREFIX + REQUEST_SUFFIX + event.get() + ERROR);
		}
	}

	/**
	 * Populating the ProductMetricsAggregatedData with the data passed in as parameters
	 * @param event an event
	 * @param successValue an int value
	 */
	public static void logRequestEvent(String event, int successValue) {
		// Only a value above zero counts as success; zero and negatives record ".error". For
		// example, logRequestEvent(".deleted", 1) records
		// "devOpsInfrastructure.request.deleted.success".
		String result = successValue > 0 ? SUCCESS : ERROR;
		ProductMetricsAggregatedDataCollector.recordData(CONNECTED_ENVIRONMENTS_PRODUCT_METRICS_PREFIX + REQUEST_SUFFIX + event + result);
	}

	/**
	 * Populating the ProductMetricsAggregatedData with the data passed in as parameters
	 * @param event an event
	 */
	public static void logConnectionEventSuccess(String event) {
		ProductMetricsAggregatedDataCollector.recordData(CONNECTED_ENVIRONMENTS_PRODUCT_METRICS_PREFIX + CONNECTION_SUFFIX + event + SUCCESS);
	}

	/**
	 * Populating the ProductMetricsAggregatedData with the data passed in as parameters
	 * @param event an event
	 */
	public static void logConnectionEventError(String event) {
		ProductMetricsAggregatedDataCollector.recordData(CONNECTED_ENVIRONMENTS_PRODUCT_METRICS_PREFIX + CONNECTION_SUFFIX + event + ERROR);
	}

	/**
	 * The flag picks the event. For example, true records
	 * "devOpsInfrastructure.connection.enabled.success".
	 */
	public static void logConnectionEventSuccess(boolean enabled) {
		String event = enabled ? ENABLED : DISABLED;
		ProductMetricsAggregatedDataCollector.recordData(CONNECTED_ENVIRONMENTS_PRODUCT_METRICS_PREFIX + CONNECTION_SUFFIX + event + SUCCESS);
	}

	public static void logConnectionEventError(boolean enabled) {
		String event = enabled ? ENABLED : DISABLED;
		ProductMetricsAggregatedDataCollector.recordData(CONNECTED_ENVIRONMENTS_PRODUCT_METRICS_PREFIX + CONNECTION_SUFFIX + event + ERROR);
	}

	public static void logHandlerEvent() {
		// Has no outcome suffix; the key is always "devOpsInfrastructure.handler.requestReceived".
		ProductMetricsAggregatedDataCollector.recordData(CONNECTED_ENVIRONMENTS_PRODUCT_METRICS_PREFIX + HANDLER_SUFFIX);
	}

	/**
	 * Returning a String value according to the status
	 * @param status the status enumerator
	 * @return a String value according to the status
	 */
	public static Optional<String> getRequestEventString(ConnectedEnvironmentRequest.Status status) {
		// equals is called on the constant, so a null status falls through to empty instead of
		// throwing.
		if (ConnectedEnvironmentRequest.Status.WITHDRAWN.equals(status)) {
			return Optional.of(WITHDRAWN);
		} else if (ConnectedEnvironmentRequest.Status.APPROVED.equals(status)) {
			return Optional.of(APPROVED);
		} else if (ConnectedEnvironmentRequest.Status.DENIED.equals(status)) {
			return Optional.of(DENIED);
		}
		return Optional.empty();
	}

	/**
	 * Returning a String value according to the boolean
	 * @param success boolean to determine the String output
	 * @return a String value according to the boolean
	 */
	private static String getSuccessString(boolean success) {
		return success ? SUCCESS : ERROR;
	}

}
