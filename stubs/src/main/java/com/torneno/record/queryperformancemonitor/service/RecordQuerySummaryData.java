// Stand-in for the platform's RecordQuerySummaryData: one page of recorded query summaries and how many matched.
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class RecordQuerySummaryData {
  private final List<TypedValue> summaries;
  private final int totalCount;

  public RecordQuerySummaryData(List<TypedValue> summaries, int totalCount) {
    this.summaries = summaries;
    this.totalCount = totalCount;
  }

  public List<TypedValue> getSummaries() {
    return summaries;
  }

  public int getTotalCount() {
    return totalCount;
  }
}
