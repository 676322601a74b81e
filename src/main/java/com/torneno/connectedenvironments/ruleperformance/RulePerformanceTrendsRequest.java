/*
 * Request payload carrying a single query Value, read from and written as a dictionary under the
 * query key.
 */
package com.torneno.connectedenvironments.ruleperformance;

import com.torneno.connectedenvironments.ConnectedEnvironmentsPayload;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.json.JsonContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class RulePerformanceTrendsRequest extends ConnectedEnvironmentsPayload {
    static final String QUERY_KEY = "query";
    private final Value query;

    RulePerformanceTrendsRequest(final Value query) {
        this.query = query;
    }

    static RulePerformanceTrendsRequest readRequestPayload(final InputStream inputStream,
            final JsonContext jsonContext) throws IOException  {
        Map<String, Value> dictionary = deserializeFrom(inputStream, jsonContext);
        // A null dictionary from deserialization yields a null request; a dictionary without the
        // query key yields a request whose query is null.
        if (dictionary == null) {
            return null;
        }
        return new RulePerformanceTrendsRequest(dictionary.get(QUERY_KEY));
    }

    @Override
    public Map<String, Value> getValueMap() {
        // A new mutable map is built on each call, holding only the query entry.
        final Map<String, Value> map = new HashMap<>();
        map.put(QUERY_KEY, query);
        return map;
    }

    Value getQuery() {
        return query;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so a subclass instance is never equal; equality and
        // hashCode depend only on query.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RulePerformanceTrendsRequest that = (RulePerformanceTrendsRequest) o;
        return Objects.equals(query, that.query);
    }

    @Override
    public int hashCode() {
        return Objects.hash(query);
    }
}
