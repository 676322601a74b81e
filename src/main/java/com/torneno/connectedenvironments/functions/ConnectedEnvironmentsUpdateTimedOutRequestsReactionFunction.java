/*
 * Reaction form of the timed-out request update. Activating it under its key calls the admin
 * service and returns true.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;

public class ConnectedEnvironmentsUpdateTimedOutRequestsReactionFunction implements ReactionFunction {

    private static final String UPDATE_TIMED_OUT_REQUESTS = "connectedenvironments.updateTimedOutRequests";
    private transient ConnectedEnvironmentsAdminService connectedEnvironmentsService;

    public ConnectedEnvironmentsUpdateTimedOutRequestsReactionFunction(ConnectedEnvironmentsAdminService connectedEnvironmentsService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
    }

    @Override
    public Value activate(final Value[] value) {
        // The arguments are ignored. True is returned whenever the service call completes without
        // throwing.
        connectedEnvironmentsService.updateTimedOutRequests();
        return Value.TRUE;
    }

    @Override
    public String getKey() {
        return UPDATE_TIMED_OUT_REQUESTS;
    }
}
