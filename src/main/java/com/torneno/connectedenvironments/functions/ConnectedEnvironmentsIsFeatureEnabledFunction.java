/*
 * Reports whether the named feature is enabled on the connected environment with the given id. It
 * takes two positional or keyword arguments, connectedEnvironmentId and feature, and returns a
 * boolean Value. Unlike the environment-enabled check, a service failure here is not turned into
 * false but raised as a ScriptException.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class ConnectedEnvironmentsIsFeatureEnabledFunction extends Function {

    private static final long serialVersionUID = 1L;
    private static final String[] KEYWORDS = new String[] {"connectedEnvironmentId", "feature"};


    private static final String FN_NAME = "connectedenvironments_isFeatureEnabledOnEnvironment";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private transient ConnectedEnvironmentsService connectedEnvironmentsService;

    public ConnectedEnvironmentsIsFeatureEnabledFunction(ConnectedEnvironmentsService connectedEnvironmentsService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        setKeywords(KEYWORDS);
    }
    /**
     * @param value - $connectedEnvironmentId
     *              - $feature
     * @example connectedenvironments_isFeatureEnabledOnEnvironment(1234, "SAIL") = environment with id 1234 has SAIL feature enabled
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 2, 2);
        // The id is read with longValue; the argument count is checked first, so a missing feature
        // fails before the service is called.
        long connectedEnvironmentId = value[0].longValue();
        // The feature name is the argument's toString form, so a non-text argument is matched by
        // that rendering.
        String feature = value[1].toString();
        boolean isEnabled;
        try {
            isEnabled = connectedEnvironmentsService.isFeatureEnabledOnEnvironment(connectedEnvironmentId, feature);
        } catch (EnvironmentException e) {
            // A failure to determine the feature's state stops evaluation rather than being
            // treated as disabled.
            throw new ScriptException(e);
        }
        return isEnabled ? Value.TRUE : Value.FALSE;
    }
}
