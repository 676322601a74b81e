package com.torneno.connectedenvironments.queryperformancemonitoring.querysummary;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.queryperformancemonitor.service.RecordQueryMonitoringRemoteReadService;

/**
 *        sys_getQuerySummariesRemote(
 *            environmentId: almostLong,
 *            pagingInfo: pagingInfo,
 *            filters: almostMap,
 *        )
 * This function will call remote admin console to fetch the record query summary data from a Connected Environment.
 *
 */
public class GetQuerySummariesRemoteFunction extends Function {

    public static final Id FN_ID = new Id(Domain.SYS, "getQuerySummariesRemote");

    private static final long serialVersionUID = 1L;
    private static final String[] KEYWORDS = new String[]{"environmentId", "pagingInfo", "filters"};

    private transient final RecordQueryMonitoringRemoteReadService recordQueryMonitoringRemoteReadService;

    public GetQuerySummariesRemoteFunction(RecordQueryMonitoringRemoteReadService recordQueryMonitoringRemoteReadService) {
        this.recordQueryMonitoringRemoteReadService = recordQueryMonitoringRemoteReadService;
        this.setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Environment ID and Paging Info are required; filters are optional
        check(value, 2, 3);

        // Cast the argument
        Long environmentId = value[0].longValue();
        // Fall back to an empty filter map when filters are missing, null or not a map
        final Value<ImmutableDictionary> filters;
        if (value.length >= 3 && !value[2].isNull() && value[2].getType().equals(Type.MAP)) {
            filters = value[2];
        } else {
            filters = ImmutableDictionary.emptyValue();
        }

        // Get the summary data map and return it
        return recordQueryMonitoringRemoteReadService.getQuerySummaryMap(environmentId, filters, value[1]);
    }
}
