// Stand-in for the platform's RecordQueryMonitoringReadService: reads recorded query summaries (none recorded yet).
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.suiteapi.common.paging.PagingInfo;

public class RecordQueryMonitoringReadService {
  public RecordQuerySummaryData getQuerySummaries(ImmutableDictionary filters, PagingInfo pagingInfo) {
    return new RecordQuerySummaryData();
  }
}
