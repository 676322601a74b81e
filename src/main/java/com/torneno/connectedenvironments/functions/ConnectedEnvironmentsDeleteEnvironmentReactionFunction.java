/*
 * Runs as a reaction under the key connectedEnvironments.deleteEnvironment, deleting a connected
 * environment by its id. activate never throws for an EnvironmentException. It returns a
 * dictionary instead: {success: true} on success, or {statusCode: null, success: false,
 * errorMessage} on failure. Each failure is also written to the DevOps audit log. Any other
 * exception type propagates to the caller.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureAuditLogger;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestBuilder;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.util.FluentDictionary;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ConnectedEnvironmentsDeleteEnvironmentReactionFunction implements ReactionFunction {

    private static final String REACTION_KEY = "connectedEnvironments.deleteEnvironment";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String SUCCESS = "success";
    public static final String STATUS_CODE = "statusCode";

    private final ConnectedEnvironmentsAdminService connectedEnvironmentsService;

    public ConnectedEnvironmentsDeleteEnvironmentReactionFunction(ConnectedEnvironmentsAdminService connectedEnvironmentsService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
    }

    @Override
    public String getKey() {
        return REACTION_KEY;
    }

    @Override
    public Value activate(Value[] args) {
        ParameterCountException.check(args, 1, 1);
        // The single argument is read as the environment id; the argument count is checked first,
        // so a missing argument fails before any deletion.
        long id = args[0].longValue();
        try {
            connectedEnvironmentsService.deleteEnvironment(id);
            return FluentDictionary.create()
                    .put(SUCCESS, Value.TRUE)
                    .toValue();
        } catch (EnvironmentException e) {
            // The message comes from the innermost cause when there is one; for example, an
            // EnvironmentException wrapping an IOException reports the IOException's message. When
            // getRootCause finds no cause, the exception's own message is used.
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            String errorMessage = rootCause == null ? e.getMessage() : rootCause.getMessage();
            // The audit record is built with only its status, DELETED, and its request type,
            // OUTGOING.
            DevOpsInfrastructureAuditLogger.logRequestError(new ConnectedEnvironmentRequestBuilder()
                    .setStatus(ConnectedEnvironmentRequest.Status.DELETED)
                    .setRequestType(ConnectedEnvironmentRequest.RequestType.OUTGOING)
                    .build(), errorMessage);

            return FluentDictionary.create()
                    .put(STATUS_CODE, Type.INTEGER.nullValue())
                    .put(SUCCESS, Value.FALSE)
                    .put(ERROR_MESSAGE, Type.STRING.valueOf(errorMessage))
                    .toValue();
        }
    }
}
