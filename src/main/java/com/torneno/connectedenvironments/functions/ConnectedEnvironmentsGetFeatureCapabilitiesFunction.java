/*
 * Returns the capabilities the given feature supports on a connected environment, as a list of
 * strings. It takes exactly two arguments, the environment id and the feature name, which can also
 * be passed by keyword. The capability names come from getEnvironmentFeatureCapabilities. A
 * failure there is wrapped as a ScriptException.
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
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentValueList;

import java.util.List;

public class ConnectedEnvironmentsGetFeatureCapabilitiesFunction extends Function {
    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "connectedenvironments_getFeatureCapabilities";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private transient ConnectedEnvironmentsService connectedEnvironmentsService;

    public ConnectedEnvironmentsGetFeatureCapabilitiesFunction(ConnectedEnvironmentsService connectedEnvironmentsService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        // Registers the keyword names in argument order, so a call using connectedEnvironment and
        // feature maps them to positions 0 and 1. The constants are compile-time strings, so using
        // them before their declaration below is valid.
        setKeywords(new String[] {ENVIRONMENT_ID_KEYWORD, FEATURE_KEYWORD});
    }

    public static final String ENVIRONMENT_ID_KEYWORD = "connectedEnvironment";
    public static final String FEATURE_KEYWORD = "feature";

    /**
     * @param value - $connectedEnvironment
     *              - $feature
     * @example connectedenvironments_getFeatureCapabilities(1234, "SAIL") = Returns supported capabilities for the SAIL feature on remote environment.
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 2, 2);
        long environmentId = value[0].longValue();
        // The feature is taken from the raw stored value and cast to String, so the argument must
        // already hold text.
        String feature = (String) value[1].getValue();
        List<String> environmentFeatureCapabilities;

        try {
            // An EnvironmentException stops evaluation here instead of yielding an empty list.
            environmentFeatureCapabilities = connectedEnvironmentsService.getEnvironmentFeatureCapabilities(environmentId, feature);
        } catch (EnvironmentException e) {
            throw new ScriptException(e);
        }

        FluentValueList valueList = new FluentValueList();
        environmentFeatureCapabilities.stream()
                .map(Type.STRING::valueOf)
                .forEach(valueList::add);
        // The list is typed as strings explicitly, so an empty result still has a string list
        // type.
        return valueList.toValue(Type.STRING);
    }

    /**
     * Reports the WEBSERVICE resource-bound category, in line with a lookup that reaches the
     * remote environment.
     */
    @Override
    public ResourceBoundCategory getResourceBoundCategory() {
        return ResourceBoundCategory.WEBSERVICE;
    }
}
