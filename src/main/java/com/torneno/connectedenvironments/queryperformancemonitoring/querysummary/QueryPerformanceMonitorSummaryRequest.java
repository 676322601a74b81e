/*
 * Carries the paging info and filter map of a summary request between environments as raw values.
 * readRequestPayload builds it from the deserialized JSON dictionary, getValueMap gives the map
 * that is written out, and the two getters turn the raw values into the types the handler queries
 * with.
 */
package com.torneno.connectedenvironments.queryperformancemonitoring.querysummary;

import com.torneno.connectedenvironments.ConnectedEnvironmentsPayload;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.PagingInfoConverter;
import com.torneno.type.json.JsonContext;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

public class QueryPerformanceMonitorSummaryRequest extends ConnectedEnvironmentsPayload {
    private static final String FILTER_MAP_KEY = "filterMap";
    private static final String PAGING_INFO_KEY = "pagingInfo";

    private final Value pagingInfo;
    private final Value filterMap;

    public QueryPerformanceMonitorSummaryRequest(Value pagingInfo, Value filterMap) {
        this.pagingInfo = pagingInfo;
        this.filterMap = filterMap;
    }

    static QueryPerformanceMonitorSummaryRequest readRequestPayload(InputStream inputStream, JsonContext jsonContext) throws IOException {
        Map<String, Value> dictionary = deserializeFrom(inputStream, jsonContext);
        if (dictionary == null) {
            return null;
        }
        // Keys absent from the payload leave the matching fields null; a payload that can't be
        // deserialized into a dictionary gives a null request.
        return new QueryPerformanceMonitorSummaryRequest(dictionary.get(PAGING_INFO_KEY), dictionary.get(FILTER_MAP_KEY));
    }

    @Override
    public Map<String, Value> getValueMap() {
        // Null fields are replaced by a typed null value because Guava's ImmutableMap.of rejects
        // null values.
        return ImmutableMap.of(
                FILTER_MAP_KEY, (filterMap == null) ? Type.NULL.nullValue() : filterMap,
                PAGING_INFO_KEY, (pagingInfo == null) ? Type.NULL.nullValue() : pagingInfo
        );
    }

    public ImmutableDictionary getFilterMap() {
        if (Value.isNull(filterMap)) {
            return null;
        }
        // The cast throws ClassCastException if the value holds something other than a dictionary.
        return (ImmutableDictionary) filterMap.getValue();
    }

    public PagingInfo getPagingInfo(PagingInfoConverter pagingInfoConverter) {
        // Null here means the paging info was absent, which the handler treats as invalid input.
        if (Value.isNull(pagingInfo)) {
            return null;
        }
        return pagingInfoConverter.convertValueToPagingInfo(pagingInfo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        QueryPerformanceMonitorSummaryRequest that = (QueryPerformanceMonitorSummaryRequest) o;
        return (java.util.Objects.equals(pagingInfo, that.pagingInfo)) &&
                (java.util.Objects.equals(filterMap, that.filterMap));
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(pagingInfo, filterMap);
    }

}
