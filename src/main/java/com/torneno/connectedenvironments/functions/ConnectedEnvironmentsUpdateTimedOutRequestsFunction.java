/*
 * Expression function that asks the admin service to update timed-out connection requests and then
 * returns true.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class ConnectedEnvironmentsUpdateTimedOutRequestsFunction extends Function {
    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "connectedenvironments_updateTimedOutRequests";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private transient ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService;

    public ConnectedEnvironmentsUpdateTimedOutRequestsFunction(ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService) {
        this.connectedEnvironmentsAdminService = connectedEnvironmentsAdminService;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context)
            throws ScriptException {
        // The arguments are neither checked nor read, so any count is accepted. True is returned
        // whenever the service call completes without throwing, however many requests it changed.
        connectedEnvironmentsAdminService.updateTimedOutRequests();
        return Value.TRUE;
    }

}
