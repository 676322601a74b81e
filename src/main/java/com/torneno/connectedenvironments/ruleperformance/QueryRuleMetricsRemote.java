/*
 * Expression function that runs a rule metrics query against another connected environment. It
 * wraps the query argument in a RulePerformanceTrendsRequest, sends it through the handler to the
 * environment with the given id, and returns the response's result value.
 */
package com.torneno.connectedenvironments.ruleperformance;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class QueryRuleMetricsRemote extends Function {
    private static final long serialVersionUID = 1L;
    private static final String[] KEYWORDS = new String[] {"query", "connectedEnvironmentId"};

    public static final Id FN_ID = new Id(Domain.SYS, "queryRuleMetricsRemote");

    /**
     * Transient, so a deserialized copy of this function has a null handler.
     */
    private final transient RulePerformanceTrendsHandler rulePerformanceTrendsHandler;

    public QueryRuleMetricsRemote(final RulePerformanceTrendsHandler rulePerformanceTrendsHandler) {
        this.rulePerformanceTrendsHandler = rulePerformanceTrendsHandler;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Exactly two arguments, in KEYWORDS order: the query and the environment id.
        check(value, 2, 2);
        final Value query = value[0];
        final Value connectedEnvironmentId = value[1];

        final RulePerformanceTrendsRequest request = new RulePerformanceTrendsRequest(query);

        final RulePerformanceTrendsResponse response = rulePerformanceTrendsHandler.sendRequest(connectedEnvironmentId.longValue(), request);
        // If the handler returns a response built from an error code, its result is null, and that
        // null is returned.
        return response.getResult();
    }

}
