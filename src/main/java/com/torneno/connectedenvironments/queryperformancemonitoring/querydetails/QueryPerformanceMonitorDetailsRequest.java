/*
 * Payload that carries one query details id between environments, serialized as a map with a
 * single queryDetailsId entry. readRequestPayload rebuilds it from that map, and getValueMap
 * writes it back with a typed null in place of a missing id. getQueryDetailsId turns the stored
 * value into a Long, and equality and hashing depend on that one value.
 */
package com.torneno.connectedenvironments.queryperformancemonitoring.querydetails;

import com.torneno.connectedenvironments.ConnectedEnvironmentsPayload;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.json.JsonContext;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

public class QueryPerformanceMonitorDetailsRequest extends ConnectedEnvironmentsPayload {

  private static final String QUERY_DETAILS_ID_KEY = "queryDetailsId";

  private final Value queryDetailsId;

  public QueryPerformanceMonitorDetailsRequest(Value queryDetailsId) {
    this.queryDetailsId = queryDetailsId;
  }

  static QueryPerformanceMonitorDetailsRequest readRequestPayload(InputStream inputStream, JsonContext jsonContext)
      throws IOException {
    final Map<String, Value> dictionary = deserializeFrom(inputStream, jsonContext);
    if (dictionary == null){
      return null;
    }
    // A missing key gives a null Value, which getQueryDetailsId then reports as a null id.
    return new QueryPerformanceMonitorDetailsRequest(dictionary.get(QUERY_DETAILS_ID_KEY));
  }

  @Override
  public Map<String, Value> getValueMap() {
    // ImmutableMap.of rejects null values, so a missing id is written as the typed null value
    // instead.
    return ImmutableMap.of(QUERY_DETAILS_ID_KEY, queryDetailsId == null ? Type.NULL.nullValue() : queryDetailsId);
  }

  public Long getQueryDetailsId() {
    // Returning null here rather than throwing lets the handler answer with its invalid-input
    // error code.
    if (Value.isNull(queryDetailsId)) return null;
    return queryDetailsId.longValue();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    QueryPerformanceMonitorDetailsRequest that = (QueryPerformanceMonitorDetailsRequest) o;
    return Objects.equals(queryDetailsId, that.queryDetailsId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(queryDetailsId);
  }
}
