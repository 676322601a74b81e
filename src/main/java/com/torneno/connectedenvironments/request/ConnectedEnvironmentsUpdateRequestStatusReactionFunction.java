/*
 * Handles a reaction that sets the status of an existing connection request and pushes the change
 * to the remote environment, returning a dictionary with statusCode, success, errorCode and
 * errorMessage. The status code of the service's VerificationResponse is mapped to an errorCode
 * string. Any exception raised inside the try, including the one thrown for a 503, becomes a
 * CONNECTION_ERROR result with a null status code and a log line on standard output. Key names
 * come from ConnectEnvironmentsRequestReactionFunction, so both reactions return the same shape.
 */
package com.torneno.connectedenvironments.request;

import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureAuditLogger;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestBuilder;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentsAdminServiceImpl;
import com.torneno.core.Constants;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.util.FluentDictionary;

import java.io.IOException;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ConnectedEnvironmentsUpdateRequestStatusReactionFunction implements ReactionFunction {
    /**
     * Strings returned under the errorCode key.
     */
    private static final String RESPONSE_SUCCESS = "SUCCESS";
    private static final String RESPONSE_WITHDRAWN = "WITHDRAWN";
    private static final String RESPONSE_DENIED = "DENIED";
    private static final String RESPONSE_TIMED_OUT = "TIMED_OUT";
    private static final String RESPONSE_CONNECTION_ERROR = "CONNECTION_ERROR";

    private static final String UPDATE_STATUS_KEY = "connectedEnvironments.updateRequestStatus";


    private final ConnectedEnvironmentsAdminService connectedEnvironmentsService;

    public ConnectedEnvironmentsUpdateRequestStatusReactionFunction(final ConnectedEnvironmentsAdminService ces) {
        this.connectedEnvironmentsService = ces;
    }

    @Override
    public String getKey() {
        return UPDATE_STATUS_KEY;
    }

    @Override
    public Value activate(final Value[] args) {
        // Requires exactly two arguments: the request id and the name of a Status constant.
        ParameterCountException.check(args, 2, 2);
        final long id = args[0].longValue();
        // Parsing happens before the try, so an unknown status name throws
        // IllegalArgumentException out of activate instead of becoming a CONNECTION_ERROR result.
        final ConnectedEnvironmentRequest.Status status = ConnectedEnvironmentRequest.Status.valueOf((String) args[1].getValue());

        try {
            final VerificationResponse response = connectedEnvironmentsService.updateRequestAndSendUpdateToRemote(id, status);
            final int statusCode = response.getStatusCode();
            // Service unavailable is handled as a connection error
            if (statusCode == 503) {
                // Caught by the catch below; with no message and no cause, it produces a
                // CONNECTION_ERROR result whose errorMessage is null.
                throw new IOException();
            }

            final int successValue = response.isError() ? Constants.BOOLEAN_FALSE : Constants.BOOLEAN_TRUE;
            final String errorCode;
            // Worked cases: not-found while withdrawing yields DENIED, not-found for any other
            // status yields WITHDRAWN, the timed-out code yields TIMED_OUT, and every other code
            // yields SUCCESS, so success has to be read from the success key.
            if (statusCode == ConnectedEnvironmentsAdminServiceImpl.REQUEST_NOT_FOUND_STATUS_CODE) {
                if (status == ConnectedEnvironmentRequest.Status.WITHDRAWN) {
                    errorCode = RESPONSE_DENIED;
                } else {
                    errorCode = RESPONSE_WITHDRAWN;
                }
            } else if (statusCode == ConnectedEnvironmentsAdminServiceImpl.TIMED_OUT_REQUEST_STATUS_CODE) {
                errorCode = RESPONSE_TIMED_OUT;
            } else {
                errorCode = RESPONSE_SUCCESS;
            }
            return FluentDictionary.create()
                    .put(ConnectEnvironmentsRequestReactionFunction.STATUS_CODE, Type.INTEGER.valueOf(statusCode))
                    .put(ConnectEnvironmentsRequestReactionFunction.SUCCESS, Type.BOOLEAN.valueOf(successValue))
                    .put(ConnectEnvironmentsRequestReactionFunction.ERROR_CODE, Type.STRING.valueOf(errorCode))
                    .put(ConnectEnvironmentsRequestReactionFunction.ERROR_MESSAGE, Type.STRING.valueOf(response.getErrorMessage()))
                    .toValue();
        } catch (final Exception e) {
            final Throwable rootCause = ExceptionUtils.getRootCause(e);
            final String message = rootCause == null ? e.getMessage() : rootCause.getMessage();
            // A request holding only the OUTGOING type is built just to give the audit logger its
            // direction.
            final ConnectedEnvironmentRequest requestToLog = new ConnectedEnvironmentRequestBuilder()
                    .setRequestType(ConnectedEnvironmentRequest.RequestType.OUTGOING)
                    .build();
            DevOpsInfrastructureAuditLogger.logRequestErrorToStdOut(requestToLog, message);

            return FluentDictionary.create()
                    .put(ConnectEnvironmentsRequestReactionFunction.STATUS_CODE, Type.INTEGER.nullValue())
                    .put(ConnectEnvironmentsRequestReactionFunction.SUCCESS, Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE))
                    .put(ConnectEnvironmentsRequestReactionFunction.ERROR_CODE, Type.STRING.valueOf(RESPONSE_CONNECTION_ERROR))
                    .put(ConnectEnvironmentsRequestReactionFunction.ERROR_MESSAGE, Type.STRING.valueOf(message))
                    .toValue();
        }
    }
}
