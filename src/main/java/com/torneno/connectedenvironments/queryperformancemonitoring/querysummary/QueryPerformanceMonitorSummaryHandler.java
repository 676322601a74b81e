/*
 * Serves query performance monitor summary data to a connected environment through the admin
 * context handler framework. On the serving side, createResponsePayload checks the
 * connected-environments toggle, turns the request's paging info and filter map into a query
 * against the local read service, converts the result to a value, and pairs it with the capture
 * toggle state. Failures are returned as error-code responses rather than thrown. The other
 * overrides supply JSON parsing for requests and responses, the base path and capability name, the
 * logger, and the error code for an invalid response.
 */
package com.torneno.connectedenvironments.queryperformancemonitoring.querysummary;

import com.torneno.common.xml.JaxbConversionException;
import com.torneno.connectedenvironments.AdminContextConnectedEnvironmentsHandler;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfiguration;
import com.torneno.record.queryperformancemonitor.service.RecordQueryMonitoringReadService;
import com.torneno.record.queryperformancemonitor.service.RecordQuerySummaryData;
import com.torneno.record.queryperformancemonitor.service.RecordQuerySummaryDataToValueConverter;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.PagingInfoConverter;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.json.JsonContext;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Logger;

public class QueryPerformanceMonitorSummaryHandler extends AdminContextConnectedEnvironmentsHandler<QueryPerformanceMonitorSummaryRequest, QueryPerformanceMonitorSummaryResponse> {
    private static final Logger LOG = Logger.getLogger(QueryPerformanceMonitorSummaryHandler.class);

    private static final String FEATURE_NAME = "queryPerformanceMonitorSummary";

    private final PagingInfoConverter pagingInfoConverter;
    private final RecordQueryMonitoringReadService recordQueryMonitoringReadService;
    private final RecordQuerySummaryDataToValueConverter recordQuerySummaryDataToValueConverter;
    private final QueryPerformanceMonitorToggleConfiguration queryPerformanceMonitorToggleConfiguration;

    public QueryPerformanceMonitorSummaryHandler(
            ConnectedEnvironmentsService connectedEnvironmentsService,
            TypeService typeService,
            PagingInfoConverter pagingInfoConverter,
            RecordQueryMonitoringReadService recordQueryMonitoringReadService,
            RecordQuerySummaryDataToValueConverter recordQuerySummaryDataToValueConverter,
            QueryPerformanceMonitorToggleConfiguration queryPerformanceMonitorToggleConfiguration
    ) {
        super(connectedEnvironmentsService, typeService);
        this.pagingInfoConverter = pagingInfoConverter;
        this.recordQueryMonitoringReadService = recordQueryMonitoringReadService;
        this.recordQuerySummaryDataToValueConverter = recordQuerySummaryDataToValueConverter;
        this.queryPerformanceMonitorToggleConfiguration = queryPerformanceMonitorToggleConfiguration;
    }

    @Override
    public QueryPerformanceMonitorSummaryResponse createResponsePayload(QueryPerformanceMonitorSummaryRequest request) {
        // The toggle is checked before the null-request check, so a disabled feature answers with
        // its error code even when the request is null.
        if (!queryPerformanceMonitorToggleConfiguration.isQueryPerformanceMonitoringConnectedEnvironmentsEnabled()) {
            return new QueryPerformanceMonitorSummaryResponse(ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_DISABLED);
        }
        if (request == null) {
            LOG.error("Unable to handle incoming Query Performance Monitor Summary Request: request was null");
            // A null request gives a null payload, not an error-code response.
            return null;
        }

        try {
            PagingInfo pagingInfo = request.getPagingInfo(pagingInfoConverter);
            // Paging info is required: a missing or null pagingInfo value makes getPagingInfo
            // return null, and that is answered as invalid input.
            if (pagingInfo == null) {
                return new QueryPerformanceMonitorSummaryResponse(ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_SUMMARY_INVALID_INPUT);
            }
            ImmutableDictionary filterMap = request.getFilterMap();
            // A missing filter map means no filtering, so the query runs with an empty dictionary.
            filterMap = filterMap == null ? ImmutableDictionary.empty() : filterMap;
            RecordQuerySummaryData data = recordQueryMonitoringReadService.getQuerySummaries(filterMap, pagingInfo);
            // Conversion takes the same paging info that was used for the query.
            Value dataSubset = recordQuerySummaryDataToValueConverter.convert(data, pagingInfo);
            boolean isQueryPerformanceMonitoringEnabled = queryPerformanceMonitorToggleConfiguration.isQueryPerformanceMonitoringEnabled();
            // The capture toggle is sent as a boolean value built from an integer: true becomes 1
            // and false becomes 0.
            return new QueryPerformanceMonitorSummaryResponse(dataSubset, Type.BOOLEAN.valueOf(BooleanUtils.toInteger(isQueryPerformanceMonitoringEnabled)));
        } catch (Throwable e) {
            LOG.error("Unable to handle incoming Query Performance Monitor Summary Request", e);
            return new QueryPerformanceMonitorSummaryResponse(ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_SUMMARY_QUERY_FAILURE);
        }
    }

    @Override
    public QueryPerformanceMonitorSummaryResponse readResponsePayload(InputStream inputStream, JsonContext jsonContext) throws IOException {
        return QueryPerformanceMonitorSummaryResponse.readResponsePayload(inputStream, getJsonContext(typeService));
    }

    @Override
    public QueryPerformanceMonitorSummaryRequest readRequestPayload(InputStream inputStream, TypeService typeService) throws IOException, JaxbConversionException {
        return QueryPerformanceMonitorSummaryRequest.readRequestPayload(inputStream, getJsonContext(typeService));
    }

    @Override
    public JsonContext getJsonContext(TypeService typeService) {
        return new JsonContext(typeService);
    }

    @Override
    public Logger getLog() {
        return LOG;
    }

    @Override
    public ErrorCode getInvalidResponseErrorCode() {
        return ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_SUMMARY_INVALID_RESPONSE;
    }

    @Override
    public String getBasePath() {
        // The same feature name serves as both the base path and the only capability.
        return FEATURE_NAME;

    }

    @Override
    public boolean isEnabled() {
        // Always true; the feature toggle is checked per request in createResponsePayload instead.
        return true;
    }

    @Override
    public String[] getCapabilities() {
        return new String[]{FEATURE_NAME};
    }
}
