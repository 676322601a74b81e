/*
 * Returns connected environments as a list value of ConnectedEnvironmentDto records. With no
 * argument it returns every environment from getEnvironments. With one argument it returns only
 * those from getEnvironmentsWithFeature for that feature name. Both paths convert the DTO list
 * through ConnectedEnvironmentsCdtUtils.cdtListToValue.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.ConnectedEnvironmentDto;

import java.util.List;

public class ConnectedEnvironmentsGetEnabledEnvironmentsFunction extends PublicFunction {

    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "connectedenvironments_getEnabledEnvironments";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private transient ConnectedEnvironmentsService connectedEnvironmentsService;

    public ConnectedEnvironmentsGetEnabledEnvironmentsFunction(ConnectedEnvironmentsService connectedEnvironmentsService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
    }

    /**
     * @param value - Optional filter param for feature
     * @example connectedenvironments_getEnabledEnvironments("HR") = get enviroments with HR feature enabled
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 0, 1);
        List<ConnectedEnvironmentDto> connectedEnvironments;
        // The no-argument path catches nothing, because only the feature-filtered lookup is
        // declared to throw EnvironmentException.
        if (value.length == 0) {
            connectedEnvironments = connectedEnvironmentsService.getEnvironments();
            return ConnectedEnvironmentsCdtUtils.cdtListToValue(connectedEnvironments);
        } else {
            // The feature name is the argument's string form, so a non-text argument is matched by
            // its toString rendering.
            String feature = value[0].toString();
            connectedEnvironments = null;
            try {
                connectedEnvironments = connectedEnvironmentsService.getEnvironmentsWithFeature(feature);
            } catch (EnvironmentException e) {
                // A lookup failure is wrapped unchanged as a ScriptException, so the expression
                // fails instead of returning an empty list.
                throw new ScriptException(e);
            }

            return ConnectedEnvironmentsCdtUtils.cdtListToValue(connectedEnvironments);
        }
    }
}
