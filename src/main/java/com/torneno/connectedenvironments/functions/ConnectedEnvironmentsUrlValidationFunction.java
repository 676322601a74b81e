/*
 * Expression function that checks a single URL for a new connection. It delegates to the admin
 * service, passes along the evaluating context's locale, and returns the service's Value
 * unchanged.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class ConnectedEnvironmentsUrlValidationFunction extends Function {


    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "connectedenvironments_isUrlValid";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private transient ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService;

    public ConnectedEnvironmentsUrlValidationFunction(ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService) {
        this.connectedEnvironmentsAdminService = connectedEnvironmentsAdminService;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) throws ScriptException {
        // Exactly one argument, the URL, is required. Any other count raises a
        // ParameterCountException.
        ParameterCountException.check(value, 1, 1);
        String url = (String) value[0].getValue();
        // The locale from the evaluation context is forwarded with the URL, so the service can
        // build its result for the caller's locale.
        return connectedEnvironmentsAdminService.validateNewConnectionUrl(url, context.getLocale());
    }
}
