// Stand-in for the platform's RecordQuerySummaryData: summaries of recorded queries.
package com.torneno.record.queryperformancemonitor.service;

public class RecordQuerySummaryData {
}
