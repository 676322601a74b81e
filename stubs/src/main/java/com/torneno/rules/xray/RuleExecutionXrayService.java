// Stand-in for the platform's RuleExecutionXrayService: the settings' ruleMetrics, paged.
package com.torneno.rules.xray;

import com.torneno.common.query.Query;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.FluentDictionary;
import com.torneno.suiteapi.common.PlatformData;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class RuleExecutionXrayService {
  /** Rows {ruleName, executionCount, averageMs, maxMs} of the query's page (startIndex counted from 0). */
  public TypedValueDataSubset query(Query<TypedValue> query) {
    List<TypedValue> metrics = new ArrayList<>();
    for (String[] rule : PlatformData.rows("ruleMetrics")) {
      metrics.add((TypedValue) FluentDictionary.create()
          .put("ruleName", Type.STRING.valueOf(rule[0]))
          .put("executionCount", Type.INTEGER.valueOf(Integer.parseInt(rule[1])))
          .put("averageMs", Type.INTEGER.valueOf(Integer.parseInt(rule[2])))
          .put("maxMs", Type.INTEGER.valueOf(Integer.parseInt(rule[3])))
          .toValue().toTypedValue());
    }
    PagingInfo paging = query.getPagingInfo();
    return new TypedValueDataSubset(paging, metrics.size(), PlatformData.page(metrics, paging.getStartIndex(), paging.getBatchSize()), new ArrayList<>());
  }
}
