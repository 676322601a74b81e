// Stand-in for the platform's RecordQueryDetailsService: details of recorded queries (none recorded yet, so empty).
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.common.query.RecordQuerySource;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

public class RecordQueryDetailsService {
  public Value<ImmutableDictionary> getQueryDetailsMapFromParams(ImmutableDictionary parameters, RecordQuerySource source, Long queryDetailsId) {
    return ImmutableDictionary.emptyValue();
  }

  public Value getQueryParametersMap(Long queryDetailsId) {
    return ImmutableDictionary.emptyValue();
  }
}
