// Stand-in for the platform's RecordQueryDetailsService: the parameters recorded with each of the settings' recordQueries, and their details.
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.common.query.RecordQuerySource;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.suiteapi.common.PlatformData;

import java.util.LinkedHashMap;
import java.util.Map;

public class RecordQueryDetailsService {
  /** The details: the query's id and source, then its parameters. */
  public Value<ImmutableDictionary> getQueryDetailsMapFromParams(ImmutableDictionary parameters, RecordQuerySource source, Long queryDetailsId) {
    Map<String, Value> details = new LinkedHashMap<>();
    details.put("queryDetailsId", Type.INTEGER.valueOf(Math.toIntExact(queryDetailsId)));
    details.put("querySource", Type.STRING.valueOf(source.name()));
    details.putAll(parameters);
    return Type.MAP.valueOf(ImmutableDictionary.of(details));
  }

  /** The recorded parameters {recordType, fields, filter}; an unknown id fails. */
  public Value getQueryParametersMap(Long queryDetailsId) {
    for (String[] query : PlatformData.rows("recordQueries")) {
      if (Long.parseLong(query[0]) == queryDetailsId) {
        return FluentDictionary.create()
            .put("recordType", Type.STRING.valueOf(query[1]))
            .put("fields", Type.LIST_OF_STRING.valueOf(query[5].split(",")))
            .put("filter", query[6].isEmpty() ? Type.STRING.nullValue() : Type.STRING.valueOf(query[6]))
            .toValue();
      }
    }
    throw new IllegalArgumentException("No recorded query " + queryDetailsId);
  }
}
