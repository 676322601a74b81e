/*
 * Holds the paging info and process model UUIDs that one environment sends to another when it asks
 * for memory data. It converts them to and from the value dictionary used on the wire: getValueMap
 * writes two keys and readRequestPayload reads the same keys back. On reading, each field is left
 * null when its key is missing or holds a null value.
 */
package com.torneno.connectedenvironments.monitoring;

import com.torneno.connectedenvironments.ConnectedEnvironmentsPayload;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.PagingInfo;
import com.torneno.type.json.JsonContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class ProcessModelMemoryDataRequest extends ConnectedEnvironmentsPayload {
    static final String PAGING_INFO_KEY = "pagingInfo";
    private static final String UUIDS_KEY = "uuids";
    private final PagingInfo pagingInfo;
    private final String[] processModelUuids;

    ProcessModelMemoryDataRequest(PagingInfo pagingInfo, String[] processModelUuids) {
        this.pagingInfo = pagingInfo;
        this.processModelUuids = processModelUuids;
    }

    static ProcessModelMemoryDataRequest readRequestPayload(InputStream inputStream, TypeService typeService, JsonContext jsonContext) throws IOException {
        Map<String, Value> dictionary = deserializeFrom(inputStream, jsonContext);
        // A body that does not deserialize yields no request; the handler logs this and sends no
        // response object.
        if (dictionary == null) {
            return null;
        }
        Value pagingInfoValue = dictionary.get(PAGING_INFO_KEY);
        PagingInfo pagingInfo;
        if (Value.isNull(pagingInfoValue)) {
            pagingInfo = null;
        } else {
            pagingInfo = new PagingInfo((TypedValue) API.valueToTypedValue(pagingInfoValue), typeService);
        }
        Value processModelUuidsValue =  dictionary.get(UUIDS_KEY);
        String[] processModelUuids;
        if (processModelUuidsValue == null || processModelUuidsValue.isNull()) {
            processModelUuids = null;
        } else {
            // The value must hold a String array; any other payload type fails this cast.
            processModelUuids = (String[]) processModelUuidsValue.getValue();
        }
        return new ProcessModelMemoryDataRequest(pagingInfo, processModelUuids);
    }

    @Override
    public Map<String, Value> getValueMap() {
        Map<String, Value> map = new HashMap<>();
        // Paging info must be non-null here; GetProcessModelMemoryData always builds one before it
        // sends a request.
        map.put(PAGING_INFO_KEY, API.typedValueToValue(pagingInfo.toTypedValue()));
        map.put(UUIDS_KEY, Type.LIST_OF_STRING.valueOf(processModelUuids));
        return map;
    }

    PagingInfo getPagingInfo() {
        return pagingInfo;
    }

    String[] getProcessModelUuids() {
        return processModelUuids;
    }
}
