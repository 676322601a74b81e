/*
 * Runs as a reaction under the key connectedEnvironments.dismissRequestNotification, deleting the
 * request with the given id through the admin service. activate returns {success: true} on
 * success. On an EnvironmentException it returns {success: false, errorMessage} instead of
 * throwing. Unlike the delete-environment reaction, it adds no statusCode key and writes no audit
 * log.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.util.FluentDictionary;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ConnectedEnvironmentsDismissRequestNotificationFunction implements ReactionFunction {
    private static final String REACTION_KEY = "connectedEnvironments.dismissRequestNotification";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String SUCCESS = "success";
    public static final String STATUS_CODE = "statusCode";

    private final ConnectedEnvironmentsAdminService connectedEnvironmentsService;

    public ConnectedEnvironmentsDismissRequestNotificationFunction(ConnectedEnvironmentsAdminService connectedEnvironmentsService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
    }

    @Override
    public String getKey() {
        return REACTION_KEY;
    }

    @Override
    public Value activate(Value[] args) {
        ParameterCountException.check(args, 1, 1);
        // The single argument is the request id; the argument count is checked first, so a wrong
        // count fails before deleteRequest runs.
        long id = args[0].longValue();
        try {
            connectedEnvironmentsService.deleteRequest(id);
            return FluentDictionary.create()
                    .put(SUCCESS, Value.TRUE)
                    .toValue();
        } catch (EnvironmentException e) {
            // The innermost cause's message is preferred; if there is no cause, the exception's
            // own message is used.
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            String errorMessage = rootCause == null ? e.getMessage() : rootCause.getMessage();
            return FluentDictionary.create()
                    .put(SUCCESS, Value.FALSE)
                    .put(ERROR_MESSAGE, Type.STRING.valueOf(errorMessage))
                    .toValue();
        }
    }
}
