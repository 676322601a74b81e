/*
 * Carries the outcome of a summary request: either an error code, or the summary data together
 * with the remote capture toggle flag. The serving handler builds it, getValueMap writes it out
 * under fixed keys, and readResponsePayload rebuilds it on the requesting side, turning a present
 * error code back into an ErrorCode.
 */
package com.torneno.connectedenvironments.queryperformancemonitoring.querysummary;

import com.torneno.connectedenvironments.ConnectedEnvironmentsResponsePayload;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.AppianErrorCode;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.type.json.JsonContext;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

public class QueryPerformanceMonitorSummaryResponse extends ConnectedEnvironmentsResponsePayload {
    public static final String SUMMARY_DATA_KEY = "data";
    public static final String CAPTURE_TOGGLE_ENABLED= "captureToggleEnabled";

    private final ErrorCode errorCode;
    private final Value summaryData;
    private final Value captureToggleEnabled;

    /**
     * Error-only response: summary data and toggle stay null; the two-value constructor below is
     * the success form, with a null error code.
     */
    public QueryPerformanceMonitorSummaryResponse(ErrorCode errorCode) {
        this(errorCode, null, null);
    }

    public QueryPerformanceMonitorSummaryResponse(Value summaryData, Value captureToggleEnabled) {
        this(null, summaryData, captureToggleEnabled);
    }

    public QueryPerformanceMonitorSummaryResponse(ErrorCode errorCode, Value summaryData, Value captureToggleEnabled) {
        this.errorCode = errorCode;
        this.summaryData = summaryData;
        this.captureToggleEnabled = captureToggleEnabled;
    }

    static QueryPerformanceMonitorSummaryResponse readResponsePayload(InputStream inputStream, JsonContext jsonContext) throws IOException {
        Map<String, Value> dictionary = deserializeFrom(inputStream, jsonContext);
        // A body that can't be deserialized is reported with its own error code rather than as
        // null, unlike on the request side.
        if (dictionary == null) {
            return new QueryPerformanceMonitorSummaryResponse(ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_SUMMARY_CANT_DESERIALIZE);
        } else if (dictionary.get(ERROR_CODE_KEY) != null && !dictionary.get(ERROR_CODE_KEY).isNull()) {
            return new QueryPerformanceMonitorSummaryResponse(getResponseQPMErrorCode(dictionary.get(ERROR_CODE_KEY)));
        } else {
            // Missing keys leave the matching fields null.
            Value summaryData = dictionary.get(SUMMARY_DATA_KEY);
            Value captureToggleEnabled = dictionary.get(CAPTURE_TOGGLE_ENABLED);
            return new QueryPerformanceMonitorSummaryResponse(summaryData, captureToggleEnabled);
        }
    }

    @Override
    public Map<String, Value> getValueMap() {
        // Null fields are written as typed nulls (a null DataSubset, boolean or string) since
        // ImmutableMap.of rejects nulls; the error code travels as its string form and is read
        // back by getResponseQPMErrorCode.
        return ImmutableMap.of(
                SUMMARY_DATA_KEY, (summaryData == null) ? Type.getType(DataSubset.QNAME).nullValue() : summaryData,
                CAPTURE_TOGGLE_ENABLED, (captureToggleEnabled == null) ? Type.BOOLEAN.nullValue() : captureToggleEnabled,
                ERROR_CODE_KEY, (errorCode == null) ? Type.STRING.nullValue() : Type.STRING.valueOf(errorCode.toString())
        );
    }

    @Override
    protected ErrorCode getErrorCode() {
        return errorCode;
    }

    private static ErrorCode getResponseQPMErrorCode(Value errorCode) {
        // The string is mapped back to an error code; if the result isn't an ErrorCode instance,
        // null included, a fixed invalid-error-code value is used so the caller still gets an
        // ErrorCode.
        AppianErrorCode appianErrorCode = AppianErrorCode.toErrorCode(errorCode.getValue().toString());
        return (appianErrorCode instanceof ErrorCode) ? (ErrorCode) appianErrorCode : ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_SUMMARY_INVALID_ERROR_CODE;
    }

    public Value getSummaryData() {
        return summaryData;
    }

    public Value getCaptureToggleEnabled() {
        return captureToggleEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        QueryPerformanceMonitorSummaryResponse that = (QueryPerformanceMonitorSummaryResponse) o;
        return (java.util.Objects.equals(errorCode, that.errorCode)) &&
                (java.util.Objects.equals(summaryData, that.summaryData)) &&
                (java.util.Objects.equals(captureToggleEnabled, that.captureToggleEnabled));
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(errorCode, summaryData, captureToggleEnabled);
    }
}
