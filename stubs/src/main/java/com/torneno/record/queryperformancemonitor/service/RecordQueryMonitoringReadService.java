// Stand-in for the platform's RecordQueryMonitoringReadService: the settings' recordQueries as summaries, filtered and paged.
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.suiteapi.common.PlatformData;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class RecordQueryMonitoringReadService {
  /**
   * Summaries {queryDetailsId, recordType, source, durationMs, rowCount} whose fields equal every
   * filter entry (compared as text), paged with the 1-based startIndex.
   */
  public RecordQuerySummaryData getQuerySummaries(ImmutableDictionary filters, PagingInfo pagingInfo) {
    List<TypedValue> matching = new ArrayList<>();
    for (String[] query : PlatformData.rows("recordQueries")) {
      Value<Dictionary> summary = FluentDictionary.create()
          .put("queryDetailsId", Type.INTEGER.valueOf(Integer.parseInt(query[0])))
          .put("recordType", Type.STRING.valueOf(query[1]))
          .put("source", Type.STRING.valueOf(query[2]))
          .put("durationMs", Type.INTEGER.valueOf(Integer.parseInt(query[3])))
          .put("rowCount", Type.INTEGER.valueOf(Integer.parseInt(query[4])))
          .toValue();
      if (filters.entrySet().stream().allMatch(filter -> summary.getValue().get(filter.getKey()) != null
          && summary.getValue().get(filter.getKey()).toString().equals(filter.getValue().toString()))) {
        matching.add((TypedValue) summary.toTypedValue());
      }
    }
    return new RecordQuerySummaryData(PlatformData.page(matching, pagingInfo.getStartIndex() - 1, pagingInfo.getBatchSize()), matching.size());
  }
}
