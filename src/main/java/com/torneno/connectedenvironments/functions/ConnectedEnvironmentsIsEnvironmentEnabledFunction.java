/*
 * Reports whether the connected environment with the given id is enabled. It loads the environment
 * by id and then asks the service whether the environment's URL is enabled. Any exception on the
 * way, including a failed lookup, makes it return false rather than an error.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class ConnectedEnvironmentsIsEnvironmentEnabledFunction extends Function {

    private static final long serialVersionUID = 1L;
    /**
     * The single keyword also fixes the argument count, because eval checks against
     * KEYWORDS.length for both the minimum and the maximum.
     */
    private static final String[] KEYWORDS = new String[] {"envId"};

    private static final String FN_NAME = "connectedenvironments_isEnvironmentEnabled";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private transient ConnectedEnvironmentsService connectedEnvironmentsService;

    public ConnectedEnvironmentsIsEnvironmentEnabledFunction(final ConnectedEnvironmentsService connectedEnvironmentsService) {
        setKeywords(KEYWORDS);
        this.connectedEnvironmentsService = connectedEnvironmentsService;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) throws ScriptException {
        check(value, KEYWORDS.length, KEYWORDS.length);
        final long envId = value[0].longValue();

        try {
            final ConnectedEnvironment connEnv = this.connectedEnvironmentsService.getConnectedEnvironment(envId);
            // Enablement is checked by the stored URL, not by the id, so the result follows
            // whatever the service reports for that URL.
            return this.connectedEnvironmentsService.isEnvironmentEnabled(connEnv.getUrl()) ? Value.TRUE : Value.FALSE;
        } catch (final Exception e) {
            // Every exception, including a null environment from the lookup, is turned into false,
            // so callers cannot tell "disabled" apart from "lookup failed".
            return Value.FALSE;
        }
    }

}
