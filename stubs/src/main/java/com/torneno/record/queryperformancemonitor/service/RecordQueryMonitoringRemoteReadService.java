// Stand-in for the platform's RecordQueryMonitoringRemoteReadService: reads query summaries of a connected environment.
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

public interface RecordQueryMonitoringRemoteReadService {
  Value<ImmutableDictionary> getQuerySummaryMap(Long environmentId, Value filters, Value pagingInfo);
}
