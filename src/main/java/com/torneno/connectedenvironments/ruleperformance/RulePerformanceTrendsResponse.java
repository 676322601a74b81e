/*
 * Response payload for rule performance trends that holds either a result Value or an ErrorCode,
 * set by two constructors so that only one of them is non-null. readResponsePayload rebuilds the
 * response from a deserialized dictionary. getValueMap writes both keys back, using a typed null
 * for whichever is absent.
 */
package com.torneno.connectedenvironments.ruleperformance;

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

import org.apache.log4j.Logger;

class RulePerformanceTrendsResponse extends ConnectedEnvironmentsResponsePayload {
    private static Logger LOG = Logger.getLogger(RulePerformanceTrendsResponse.class);
    static final String RESULT = "result";

    private final ErrorCode errorCode;

    private final Value result;

    RulePerformanceTrendsResponse(final ErrorCode errorCode) {
        this.errorCode = errorCode;
        this.result = null;
    }

    RulePerformanceTrendsResponse(final Value result) {
        this.errorCode = null;
        this.result = result;
    }

    static RulePerformanceTrendsResponse readResponsePayload(final InputStream inputStream, final JsonContext jsonContext) throws IOException {
        final Map<String, Value> dictionary = deserializeFrom(inputStream, jsonContext);
        // Each path below returns a response holding an error code instead of null.
        if (dictionary == null) {
            return new RulePerformanceTrendsResponse(ErrorCode.RPT_CONNECTED_ENVIRONMENT_CANT_DESERIALIZE);
        }
        final Value result = dictionary.get(RESULT);
        // With no result, the error code is resolved: a missing one gives MISSING_ERROR_CODE, a
        // string that toErrorCode maps to something other than an ErrorCode gives
        // INVALID_ERROR_CODE, and otherwise the decoded ErrorCode is kept.
        if (Value.isNull(result)) {
            final Value errorCodeValue = dictionary.get(ERROR_CODE_KEY);
            final ErrorCode errorCode;
            if (errorCodeValue == null || errorCodeValue.isNull()) {
                errorCode = ErrorCode.RPT_CONNECTED_ENVIRONMENT_MISSING_ERROR_CODE;
            } else {
                AppianErrorCode appianErrorCode = AppianErrorCode.toErrorCode(errorCodeValue.getValue().toString());

                if (appianErrorCode instanceof ErrorCode) {
                    errorCode = (ErrorCode) appianErrorCode;
                } else {
                    errorCode = ErrorCode.RPT_CONNECTED_ENVIRONMENT_INVALID_ERROR_CODE;
                }
            }
            return new RulePerformanceTrendsResponse(errorCode);
        }

        return new RulePerformanceTrendsResponse(result);
    }

    @Override
    public Map<String, Value> getValueMap() {
        final Map<String, Value> map = new HashMap<>();
        map.put(RESULT, result == null ? Type.NULL.nullValue() : result);
        // The error code is written in its toString form, which is the string readResponsePayload
        // passes to AppianErrorCode.toErrorCode.
        map.put(ERROR_CODE_KEY, errorCode == null ? Type.NULL.nullValue() : Type.STRING.valueOf(errorCode.toString()));
        return map;
    }

    @Override
    protected ErrorCode getErrorCode() {
        return errorCode;
    }

    Value getResult() {
        return result;
    }
}
