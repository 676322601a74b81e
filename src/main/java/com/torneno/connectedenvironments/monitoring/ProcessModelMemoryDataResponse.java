/*
 * Carries either a memory report or an error code back from the environment that built the report,
 * and converts it to and from a value dictionary. getValueMap writes the code in its string form
 * and readResponsePayload parses that string back, so the two must stay in step. A reply that
 * cannot be read, lacks a code or holds an unknown code becomes a response with a specific error
 * code and no report.
 */
package com.torneno.connectedenvironments.monitoring;

import com.torneno.connectedenvironments.ConnectedEnvironmentsResponsePayload;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.AppianErrorCode;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.json.JsonContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class ProcessModelMemoryDataResponse extends ConnectedEnvironmentsResponsePayload {
    private static final String REPORT_KEY = "report";
    private final ErrorCode errorCode;
    private final Value report;

    ProcessModelMemoryDataResponse(ErrorCode errorCode, Value report) {
        this.errorCode = errorCode;
        this.report = report;
    }

    static ProcessModelMemoryDataResponse readResponsePayload(InputStream inputStream, JsonContext jsonContext) throws IOException {
        Map<String, Value> dictionary = deserializeFrom(inputStream, jsonContext);
        if (dictionary == null) {
            return new ProcessModelMemoryDataResponse(ErrorCode.PMM_CONNECTED_ENVIRONMENT_CANT_DESERIALIZE, null);
        }
        Value report = dictionary.get(REPORT_KEY);
        // A report takes precedence: when one is present, any error code in the dictionary is
        // ignored.
        if (Value.isNull(report)) {
            ErrorCode errorCode;
            Value errorCodeValue = dictionary.get(ERROR_CODE_KEY);
            if (errorCodeValue == null || errorCodeValue.isNull()) {
                errorCode = ErrorCode.PMM_CONNECTED_ENVIRONMENT_MISSING_ERROR_CODE;
            } else {
                // A code that parses to some other error-code type rather than ErrorCode is
                // replaced by the invalid-code error.
                AppianErrorCode appianErrorCode = AppianErrorCode.toErrorCode(errorCodeValue.getValue().toString());
                if (appianErrorCode instanceof ErrorCode) {
                    errorCode = (ErrorCode) appianErrorCode;
                } else {
                    errorCode = ErrorCode.PMM_CONNECTED_ENVIRONMENT_INVALID_ERROR_CODE;
                }
            }
            return new ProcessModelMemoryDataResponse(errorCode, null);
        } else {
            return new ProcessModelMemoryDataResponse(null, report);
        }
    }

    @Override
    public Map<String, Value> getValueMap() {
        Map<String, Value> map = new HashMap<>();
        // Both keys are always written, with a null value standing for an absent field.
        map.put(ERROR_CODE_KEY, errorCode == null ? Type.NULL.nullValue() : Type.STRING.valueOf(errorCode.toString()));
        map.put(REPORT_KEY, report == null ? Type.NULL.nullValue() : report);
        return map;
    }

    @Override
    protected ErrorCode getErrorCode() {
        return errorCode;
    }

    Value getReport() {
        return report;
    }
}
