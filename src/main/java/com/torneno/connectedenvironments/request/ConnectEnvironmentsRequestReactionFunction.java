/*
 * Handles a reaction that sends the first connection request to another environment and returns
 * the outcome as a dictionary value. activate normalizes the URL with UrlFormatter, asks the admin
 * service to send the request, and maps either the returned VerificationResponse or a caught
 * exception to a result with statusCode, success and errorMessage keys. The error and errorMessage
 * locals are shared by the try body, the catch blocks and the finally block, which writes the
 * audit entry and the error metric whenever error was set.
 */
package com.torneno.connectedenvironments.request;

import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.connectedenvironments.logging.ConnectedEnvironmentsProductMetricsLogger;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureAuditLogger;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.core.Constants;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.util.FluentDictionary;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.util.BundleUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ConnectEnvironmentsRequestReactionFunction implements ReactionFunction {
    /**
     * Result keys; the update status reaction function reuses them, so both reactions return
     * dictionaries with the same key names.
     */
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String SUCCESS = "success";
    public static final String STATUS_CODE = "statusCode";
    public static final String IS_DUPLICATE_REQUEST_ERROR = "isDuplicateRequestError";

    /**
     * Resource bundle for the localized messages; getErrorMessage looks keys up here in the
     * service context's locale.
     */
    public static final String BUNDLE_PATH = "text.java.com.torneno.core.connectedenvironments.ConnectNewEnvironment";
    private static final String NO_VALID_KEY_BUNDLE = "connectionButton.url.error.noValidKey";
    private static final String UNKNOWN_HOST_BUNDLE = "connectionButton.url.error.unknownHost";

    private final ConnectedEnvironmentsAdminService connectedEnvironmentsService;
    private final ServiceContextProvider serviceContextProvider;

    private static final String INITIAL_HTTP_REQUEST_KEY = "connectedEnvironments.request";

    public ConnectEnvironmentsRequestReactionFunction(final ConnectedEnvironmentsAdminService ces,
            final ServiceContextProvider context) {
        this.connectedEnvironmentsService = ces;
        this.serviceContextProvider = context;
    }

    @Override
    public String getKey() {
        return INITIAL_HTTP_REQUEST_KEY;
    }

    @Override
    public Value activate(final Value[] args) {
        // Exactly one argument is allowed, the raw URL text; a non-string value fails the cast
        // below with a ClassCastException that none of the catches handle.
        ParameterCountException.check(args, 1, 1);
        String url = (String) args[0].getValue();
        boolean error = false;
        String errorMessage = null;
        try {
            // Reassigned so the catch and finally blocks report the normalized URL; if format
            // itself throws, url still holds the raw input and is logged as typed.
            url = UrlFormatter.format(url);
            final VerificationResponse response = connectedEnvironmentsService.sendInitialRequest(url);
            final int successValue = response.isError() ? Constants.BOOLEAN_FALSE : Constants.BOOLEAN_TRUE;
            // error comes from the response too, so the finally block also audits and counts an
            // error response that is returned normally, not only thrown exceptions.
            error = response.isError();
            errorMessage = response.getErrorMessage();
            // Only successful sends log the SENT metric here; failures are counted with
            // PRODUCT_METRICS_ERROR in logError, so each recorded outcome produces one metric
            // event.
            if (!error) {
                ConnectedEnvironmentsProductMetricsLogger.logRequestEvent(ConnectedEnvironmentsProductMetricsLogger.SENT, successValue);
            }
            return FluentDictionary.create()
                    .put(STATUS_CODE, Type.INTEGER.valueOf(response.getStatusCode()))
                    .put(SUCCESS, Type.BOOLEAN.valueOf(successValue))
                    .put(ERROR_MESSAGE, Type.STRING.valueOf(errorMessage))
                    .toValue();
        } catch (final DuplicateRequestException e) {
            error = true;
            // The exception's message is used as a bundle key, not as display text; the URL fills
            // the message's first placeholder.
            errorMessage = getErrorMessage(e.getMessage(), url);

            return getErrorValue(errorMessage, true);
        } catch (final EnvironmentConnectionException e) {
            error = true;
            errorMessage = getErrorMessage(NO_VALID_KEY_BUNDLE, url);

            return getErrorValue(errorMessage, false);
        } catch (final UnknownHostException e) {
            error = true;
            errorMessage = getErrorMessage(UNKNOWN_HOST_BUNDLE, url);

            return getErrorValue(errorMessage, false);
        } catch (final IOException | URISyntaxException e) {
            error = true;
            final Throwable rootCause = ExceptionUtils.getRootCause(e);
            errorMessage = rootCause == null ? e.getMessage() : rootCause.getMessage();

            return getErrorValue(errorMessage, false);
        } finally {
            if (error) {
                logError(url, errorMessage);
            }
        }
    }

    /**
     * Formats the bundle text for bundleKey with url as argument 0.
     */
    private String getErrorMessage(final String bundleKey, final String url) {
        final ResourceBundle bundle = BundleUtils.getBundle(BUNDLE_PATH, serviceContextProvider.get().getLocale());
        return BundleUtils.getText(bundle, bundleKey, new Object[] {url});
    }

    /**
     * Shape for every caught failure: statusCode is a typed null because no response arrived,
     * success is false, and only this shape carries isDuplicateRequestError, which is true solely
     * for DuplicateRequestException.
     */
    private Value getErrorValue(final String errorMessage, final boolean isDuplicateRequestError) {
        return FluentDictionary.create()
                .put(STATUS_CODE, Type.INTEGER.nullValue())
                .put(SUCCESS, Value.FALSE)
                .put(ERROR_MESSAGE, Type.STRING.valueOf(errorMessage))
                .put(IS_DUPLICATE_REQUEST_ERROR, Type.getBooleanValue(isDuplicateRequestError))
                .toValue();
    }

    /**
     * Writes the outgoing-request audit entry and counts a SENT event with the error marker;
     * called only from the finally block.
     */
    private void logError(final String url, final String errorMessage) {
        DevOpsInfrastructureAuditLogger.logRequestErrorForUrl(url, errorMessage, ConnectedEnvironmentRequest.RequestType.OUTGOING);
        ConnectedEnvironmentsProductMetricsLogger.logRequestEvent(ConnectedEnvironmentsProductMetricsLogger.SENT, ConnectedEnvironmentsProductMetricsLogger.PRODUCT_METRICS_ERROR);
    }
}
