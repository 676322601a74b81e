// Stand-in for the platform's RecordQuerySummaryDataToValueConverter: query summaries as a DataSubset value.
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;

import java.util.ArrayList;

public class RecordQuerySummaryDataToValueConverter {
  public Value convert(RecordQuerySummaryData data, PagingInfo pagingInfo) {
    return DataSubsetImpl.toCoreValue(new TypedValueDataSubset(pagingInfo, data.getTotalCount(), data.getSummaries(), new ArrayList<>()));
  }
}
