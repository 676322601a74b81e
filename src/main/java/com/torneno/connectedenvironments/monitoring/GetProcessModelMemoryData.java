/*
 * Implements an expression function that fetches a process model memory report from another
 * connected environment and returns it in terms of local model ids. It works out which local
 * models the caller may see and maps their UUIDs to ids. It then sends only the UUIDs through the
 * handler and rewrites the UUIDs in the returned report back to local ids, using the same map. The
 * receiving side resolves those UUIDs to its own ids, so the UUID is the identifier both
 * environments share.
 */
package com.torneno.connectedenvironments.monitoring;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.monitoring.process.GenerateProcessModelMonitoringReport;
import com.torneno.common.monitoring.process.GetAllowedProcessModelIdsForMonitoringReport;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.security.auth.SecurityContext;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.PagingInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

public class GetProcessModelMemoryData extends Function {
    private static final Logger LOG = Logger.getLogger(GetProcessModelMemoryData.class);
    private static final long serialVersionUID = 1L;
    public static final Id FN_ID = new Id(Domain.SYS, "connectedenvironments_getProcessModelMemoryData");
    /**
     * The order matches the argument positions read in eval: index 0 is the paging info, 1 the
     * application id and 2 the connected environment id.
     */
    private static final String[] KEYWORDS = {"pagingInfo", "appId", "connectedEnvironmentId"};
    /**
     * The services are transient, so they are left out if the function is serialized and exist
     * only on the instance the constructor built.
     */
    private final transient TypeService typeService;
    private final transient ExtendedProcessDesignService processDesignService;
    private final transient ConnectedEnvironmentsService connectedEnvironmentsService;
    private final transient GetAllowedProcessModelIdsForMonitoringReport getAllowedProcessModelIdsForMonitoringReport;
    private final transient ProcessModelMemoryDataHandler processModelMemoryDataHandler;

    public GetProcessModelMemoryData(
            TypeService typeService,
            ExtendedProcessDesignService processDesignService,
            ConnectedEnvironmentsService connectedEnvironmentsService,
            GetAllowedProcessModelIdsForMonitoringReport getAllowedProcessModelIdsForMonitoringReport,
            ProcessModelMemoryDataHandler processModelMemoryDataHandler) {
        this.typeService = typeService;
        this.processDesignService = processDesignService;
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        this.getAllowedProcessModelIdsForMonitoringReport = getAllowedProcessModelIdsForMonitoringReport;
        this.processModelMemoryDataHandler = processModelMemoryDataHandler;
        setKeywords(KEYWORDS);
    }

    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // The indexes 0 to 2 are read below, so the argument array is checked against a count of
        // three first.
        check(value, 3, 3);
        PagingInfo pagingInfo = new PagingInfo((TypedValue) value[0].toTypedValue(), typeService);
        // A null application id is passed on as null to the allowed-models lookup instead of
        // calling longValue() on a null value.
        Long appId = value[1].isNull() ? null : value[1].longValue();
        SecurityContext secCtx = (SecurityContext) context.getServiceContext();
        // A present but empty array means the caller may see no models. In that case an empty
        // report is returned and the connected environment is never contacted. An empty Optional
        // (no restriction) passes null ids to the descriptor lookup, which gives every model.
        Optional<Long[]> allowedProcessModelIds = getAllowedProcessModelIdsForMonitoringReport.deriveAllowedProcessModelsIds(secCtx, appId, true);
        if (allowedProcessModelIds.isPresent() && allowedProcessModelIds.get().length == 0) {
            return GenerateProcessModelMonitoringReport.emptyMap();
        }
        // Only the map's keys leave this environment; its values stay here so the returned report
        // can be rebuilt with local ids.
        Map<String, Long> processModelUuidsToIds = getProcessModelUuidsToIds(allowedProcessModelIds.orElse(null));
        ProcessModelMemoryDataRequest request =  new ProcessModelMemoryDataRequest(pagingInfo, processModelUuidsToIds.keySet().toArray(new String[0]));
        // The timer wraps only the remote call, and the success time is recorded only when
        // sendRequest returns normally.
        long startTime = System.nanoTime();
        ProcessModelMemoryDataResponse pmmResponse =  processModelMemoryDataHandler.sendRequest(value[2].longValue(), request);
        ProductMetricsAggregatedDataCollector.recordTimeNanos("appdesigner.monitoring.modelMetrics.viewAnotherEnvironment.success.totalTimeMs", startTime);
        // Report entries are matched by UUID. With the map {"u1" -> 5}, an entry identified by u1
        // comes back with identifier 5.
        return GenerateProcessModelMonitoringReport.convertReportProcessModelIdentifierToId(pmmResponse.getReport(), processModelUuidsToIds);
    }

    /**
     * Pairs each descriptor's UUID with its id; null ids give every model's descriptor. If two
     * descriptors share a UUID, the later id wins.
     */
    private Map<String, Long> getProcessModelUuidsToIds(Long[] ids) {
        ResultList resultList = processDesignService.getProcessModelDescriptors(ids);
        // The results are cast to a descriptor array, so the service must return descriptors for
        // this call.
        ProcessModel.Descriptor[] descriptors = ((ProcessModel.Descriptor[]) resultList.getResults());
        Map<String, Long> processModelUuidsToIds = new HashMap<>(descriptors.length);
        for (int i = 0; i < descriptors.length; i++) {
            processModelUuidsToIds.put(descriptors[i].getUuid(), descriptors[i].getId());
        }
        return processModelUuidsToIds;
    }
}
