// Stand-in for the platform's RuleExecutionXrayService: queries rule execution metrics (none recorded yet).
package com.torneno.rules.xray;

import com.torneno.common.query.Query;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Collections;

public class RuleExecutionXrayService {
  public TypedValueDataSubset query(Query<TypedValue> query) {
    return new TypedValueDataSubset(query.getPagingInfo(), 0, Collections.emptyList(), Collections.emptyList());
  }
}
