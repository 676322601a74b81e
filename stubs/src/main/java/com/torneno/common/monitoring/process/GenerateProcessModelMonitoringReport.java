// Stand-in for the platform's GenerateProcessModelMonitoringReport: process model memory reports (none recorded yet, so empty).
package com.torneno.common.monitoring.process;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.PagingInfo;

import java.util.Map;
import java.util.Optional;

public class GenerateProcessModelMonitoringReport {
  public static Value emptyMap() {
    return ImmutableDictionary.emptyValue();
  }

  /** An empty report names no process models, so it is returned as it is. */
  public static Value convertReportProcessModelIdentifierToId(Value report, Map<String, Long> uuidsToIds) {
    return report;
  }

  public static Value convertReportProcessModelIdentifierToUuid(Value report, Map<Long, String> idsToUuids) {
    return report;
  }

  public Value getReportResultPageMapAndMetrics(PagingInfo pagingInfo, Optional<Long[]> processModelIds) {
    return emptyMap();
  }
}
