/*
 * Serves and sends process model memory data requests between connected environments. The function
 * calls sendRequest, inherited from the superclass, and the overrides here give the superclass the
 * base path, capability, JSON settings, payload readers and error code it needs. On the receiving
 * side, createResponsePayload resolves the incoming UUIDs to local ids as admin and builds the
 * monitoring report for those ids. It then converts the report's identifiers back to UUIDs before
 * replying. A failure there gives either a null reply or a response that carries only an error
 * code.
 */
package com.torneno.connectedenvironments.monitoring;

import com.torneno.common.monitoring.process.GenerateProcessModelMonitoringReport;
import com.torneno.connectedenvironments.AdminContextConnectedEnvironmentsHandler;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.json.JsonContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

public class ProcessModelMemoryDataHandler
        extends AdminContextConnectedEnvironmentsHandler<ProcessModelMemoryDataRequest, ProcessModelMemoryDataResponse> {
    /**
     * One name serves both as the base path and as the only advertised capability.
     */
    static final String FEATURE_NAME = "pmmdata";

    private static final Logger LOG = Logger.getLogger(ProcessModelMemoryDataHandler.class);
    private final ProcessDesignService processDesignService;
    private final GenerateProcessModelMonitoringReport generateProcessModelMonitoringReport;
    private final FeatureToggleConfiguration featureToggleConfiguration;

    public ProcessModelMemoryDataHandler(
            ConnectedEnvironmentsService connectedEnvironmentsService,
            TypeService typeService,
            ProcessDesignService processDesignService,
            GenerateProcessModelMonitoringReport generateProcessModelMonitoringReport,
            FeatureToggleConfiguration featureToggleConfiguration) {
        super(connectedEnvironmentsService, typeService);
        this.processDesignService = processDesignService;
        this.generateProcessModelMonitoringReport = generateProcessModelMonitoringReport;
        this.featureToggleConfiguration = featureToggleConfiguration;
    }

    @Override
    public String getBasePath() {
        return FEATURE_NAME;
    }

    @Override
    public boolean isEnabled() {
        // The handler always reports itself enabled; the feature toggle is checked per request in
        // createResponsePayload instead.
        return true;
    }

    @Override
    public String[] getCapabilities() {
        return new String[]{FEATURE_NAME};
    }

    @Override
    public ProcessModelMemoryDataRequest readRequestPayload(InputStream inputStream, TypeService typeService)
            throws IOException {
        // The request is read with this handler's own JSON context, so request parsing uses the
        // settings that getJsonContext defines.
        return ProcessModelMemoryDataRequest.readRequestPayload(inputStream, typeService, getJsonContext(typeService));
    }

    @Override
    public ProcessModelMemoryDataResponse readResponsePayload(InputStream inputStream, JsonContext jsonContext)
            throws IOException {
        return ProcessModelMemoryDataResponse.readResponsePayload(inputStream, jsonContext);
    }

    @Override
    public ProcessModelMemoryDataResponse createResponsePayload(ProcessModelMemoryDataRequest pmmRequest) {
        // The toggle is checked before any null check, so a disabled environment answers every
        // request, even a null one, with the disabled error code.
        if (!featureToggleConfiguration.isProcessMemoryCalcEnabled()) {
            getLog().error("Unable to handle incoming PMM request: isProcessMemoryCalcEnabled feature toggle disabled");
            return new ProcessModelMemoryDataResponse(ErrorCode.PMM_CONNECTED_ENVIRONMENT_PROCESSMEMORYCALC_DISABLED, null);
        }
        boolean isNullRequest = pmmRequest == null;
        // These flags are false when the request is null, so their getters are never called on a
        // null request.
        boolean isNullPagingInfo = !isNullRequest && pmmRequest.getPagingInfo() == null;
        boolean isNullPmUuids = !isNullRequest && pmmRequest.getProcessModelUuids() == null;

        if (isNullRequest) {
            getLog().error("Unable to handle incoming PMM request: request was null");
            // These three cases return no response object at all, unlike the toggle and lookup
            // failures, which return an error code.
            return null;
        }
        if (isNullPagingInfo) {
            getLog().error("Unable to handle incoming PMM request: PagingInfo was null");
            return null;
        }
        if (isNullPmUuids) {
            getLog().error("Unable to handle incoming PMM request: process model UUIDs list was null");
            return null;
        }
        try {
            // UUIDs with no model here are dropped from the map, so the report covers only models
            // this environment has.
            Map<Long, String> processModelIdsToUuids = getProcessModelIdsToUuids(pmmRequest.getProcessModelUuids());
            // Wrapping the resolved ids in Optional.of makes the report cover only those ids.
            Value report =  generateProcessModelMonitoringReport.getReportResultPageMapAndMetrics(pmmRequest.getPagingInfo(), Optional.of(processModelIdsToUuids.keySet().toArray(new Long[0])));
            // Identifiers are turned back into UUIDs because the sender matches report entries by
            // UUID, not by this environment's ids.
            Value reportWithUuids = GenerateProcessModelMonitoringReport.convertReportProcessModelIdentifierToUuid(report, processModelIdsToUuids);
            return new ProcessModelMemoryDataResponse(null, reportWithUuids);
        } catch (AppianException e) {
            getLog().error("Unable to handle incoming PMM request", e);
            return new ProcessModelMemoryDataResponse(e.getErrorCode(), null);
        }
    }

    /**
     * The lookup runs as admin, so it is not limited by the current user's rights. The result
     * array is read index by index against uuids: for uuids [a, b, c] and ids [10, null, 12] the
     * map is {10 -> a, 12 -> c}. If two UUIDs resolve to the same id, the later UUID wins.
     */
    Map<Long, String> getProcessModelIdsToUuids(String[] uuids) throws AppianException {
        Long[] uncheckedProcessModelIds = SpringSecurityContextHelper
                .runAsAdminWithAppianException(() -> processDesignService.getProcessModelIdsByUuids(uuids));
        Map<Long, String> processModelIdsToUuids = new HashMap<>(uncheckedProcessModelIds.length);
        for (int i = 0; i < uncheckedProcessModelIds.length; i++) {
            Long processModelId = uncheckedProcessModelIds[i];
            if (processModelId != null) {
                processModelIdsToUuids.put(processModelId, uuids[i]);
            }
        }
        return processModelIdsToUuids;
    }

    @Override
    public JsonContext getJsonContext(TypeService typeService) {
        return new JsonContext(typeService).alwaysAddRecordTypeInformation().useMapAsDefaultMapping();
    }

    @Override
    public Logger getLog() {
        return LOG;
    }

    @Override
    public ErrorCode getInvalidResponseErrorCode() {
        return ErrorCode.PMM_CONNECTED_ENVIRONMENT_INVALID_RESPONSE;
    }
}
