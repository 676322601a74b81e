/*
 * Fetches query summaries from a connected environment by sending a summary request through the
 * summary handler and reading back the response. Both public methods share getSummaryResponse,
 * which wraps the send in a debug tracing span and turns exceptions into error-code responses.
 * getQuerySummaryMap returns the whole response as a map, error code included, while
 * getQuerySummaryDataSubset throws when the response carries an error or no DataSubset.
 */
package com.torneno.connectedenvironments.queryperformancemonitoring.querysummary;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.queryperformancemonitor.service.RecordQueryMonitoringRemoteReadService;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

public class RecordQueryMonitoringRemoteReadServiceImpl implements RecordQueryMonitoringRemoteReadService {

    private transient final QueryPerformanceMonitorSummaryHandler summaryHandler;
    private transient final SafeTracer tracer;

    public RecordQueryMonitoringRemoteReadServiceImpl(QueryPerformanceMonitorSummaryHandler summaryHandler, SafeTracer tracer) {
        this.summaryHandler = summaryHandler;
        this.tracer = tracer;
    }

    @Override
    public Value<ImmutableDictionary> getQuerySummaryMap(Long environmentId, Value filters, Value pagingInfo) {
        QueryPerformanceMonitorSummaryResponse response = getSummaryResponse(environmentId, filters, pagingInfo, "RemoteQuerySummaryGetterImpl#getQuerySummaryMap");

        // Errors are not thrown here; callers find them under the response's error-code key, with
        // data and toggle as typed nulls.
        return Type.MAP.valueOf(ImmutableDictionary.of(response.getValueMap()));
    }

    public Value<DataSubset> getQuerySummaryDataSubset(Long environmentId, Value filters, Value pagingInfo) throws AppianException {
        QueryPerformanceMonitorSummaryResponse response = getSummaryResponse(environmentId, filters, pagingInfo, "RemoteQuerySummaryGetterImpl#getQuerySummaryDataSubset");
        if (response.getErrorCode() != null) {
            throw new AppianException(response.getErrorCode());
        }

        Value summaryData = response.getSummaryData();
        // Data of any type other than DataSubset, or none at all, is rejected with the
        // invalid-error-code value.
        if (summaryData == null || !Type.getType(DataSubset.QNAME).equals(summaryData.getType())) {
            throw new AppianException(ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_SUMMARY_INVALID_ERROR_CODE);
        }
        return summaryData;
    }

    private QueryPerformanceMonitorSummaryResponse getSummaryResponse(Long environmentId, Value filters, Value pagingInfo, String spanTitle) {
        // Argument order differs here: the request constructor takes paging info first, then
        // filters.
        QueryPerformanceMonitorSummaryRequest queryPerformanceMonitorSummaryRequest = new QueryPerformanceMonitorSummaryRequest(pagingInfo, filters);
        QueryPerformanceMonitorSummaryResponse response;
        try (CloseableSpan span = tracer.createDebugCloseableSpan(spanTitle)) {
            response = summaryHandler.sendRequest(environmentId, queryPerformanceMonitorSummaryRequest);
        } catch (AppianRuntimeException e) {
            response = new QueryPerformanceMonitorSummaryResponse(e.getErrorCode());

        } catch (Exception e) {
            response = new QueryPerformanceMonitorSummaryResponse(ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_SUMMARY_INVALID_ERROR_CODE);
        }
        return response;
    }
}
