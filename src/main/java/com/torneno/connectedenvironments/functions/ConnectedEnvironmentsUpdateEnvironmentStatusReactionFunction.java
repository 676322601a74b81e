/*
 * Reaction that changes whether a connected environment is enabled and whether it may receive
 * direct deployments. It returns a dictionary with success and updated flags. The admin service
 * performs the change. On an EnvironmentException the reaction does not let the exception
 * propagate: it records the root cause's message through the audit logger and returns that message
 * to the caller.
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

public class ConnectedEnvironmentsUpdateEnvironmentStatusReactionFunction implements ReactionFunction {

    private static final String REACTION_KEY = "connectedEnvironments.updateEnvironmentStatus";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String SUCCESS = "success";
    public static final String STATUS_CODE = "statusCode";
    public static final String UPDATED = "updated";

    private final ConnectedEnvironmentsAdminService connectedEnvironmentsService;

    public ConnectedEnvironmentsUpdateEnvironmentStatusReactionFunction(ConnectedEnvironmentsAdminService service) {
        this.connectedEnvironmentsService = service;
    }

    @Override
    public String getKey() {
        return REACTION_KEY;
    }

    @Override
    public Value activate(Value[] args) {
        // Exactly three arguments are required: the environment id, the enabled flag and the
        // direct-deployment flag.
        ParameterCountException.check(args, 3, 3);
        long id = args[0].longValue();
        // A null argument becomes a null Boolean and reaches the service as null, not as false.
        Boolean enabled = args[1].isNull() ? null : args[1].booleanValue();
        Boolean canSendDirectDeployment = args[2].isNull() ? null : args[2].booleanValue();

        try {
            // updated carries the service's boolean result apart from success, so a call can
            // succeed with updated false.
            boolean updated = connectedEnvironmentsService.updateEnvironmentAccessibility(id, enabled, canSendDirectDeployment);
            return FluentDictionary.create()
                    .put(UPDATED, updated ? Value.TRUE : Value.FALSE)
                    .put(SUCCESS, Value.TRUE)
                    .toValue();
        } catch (EnvironmentException e) {
            // getRootCause returns null when the exception has no cause, and then the exception's
            // own message is used.
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            String errorMessage = rootCause == null ? e.getMessage() : rootCause.getMessage();

            // A null enabled (only direct deployment was to change) is logged as DISABLED.
            ConnectedEnvironmentRequest.Status status = Boolean.TRUE.equals(enabled) ?
                    ConnectedEnvironmentRequest.Status.ENABLED : ConnectedEnvironmentRequest.Status.DISABLED;

            // The logged request carries only an outgoing type and the derived status. No
            // environment id is set on it.
            ConnectedEnvironmentRequest requestToLog = new ConnectedEnvironmentRequestBuilder()
                    .setRequestType(ConnectedEnvironmentRequest.RequestType.OUTGOING)
                    .setStatus(status)
                    .build();

            DevOpsInfrastructureAuditLogger.logRequestError(requestToLog, errorMessage);
            // On this path statusCode is a null integer, so the key is present in both error and
            // success shapes only here.
            return FluentDictionary.create()
                    .put(STATUS_CODE, Type.INTEGER.nullValue())
                    .put(SUCCESS, Value.FALSE)
                    .put(ERROR_MESSAGE, Type.STRING.valueOf(errorMessage))
                    .toValue();
        }
    }
}
