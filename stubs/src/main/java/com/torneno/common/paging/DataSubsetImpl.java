// Stand-in for the platform's DataSubsetImpl: turns a data subset into an expression value of the DataSubset type.
package com.torneno.common.paging;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataSubsetImpl {
  private DataSubsetImpl() {}

  /** Fields startIndex, batchSize, totalCount and data (a list of the row values). */
  public static Value toCoreValue(TypedValueDataSubset subset) {
    PagingInfo paging = subset.getPagingInfo();
    Map<String, Value> fields = new LinkedHashMap<>();
    fields.put("startIndex", Type.INTEGER.valueOf(paging.getStartIndex()));
    fields.put("batchSize", Type.INTEGER.valueOf(paging.getBatchSize()));
    fields.put("totalCount", Type.INTEGER.valueOf(subset.getTotalCount()));
    fields.put("data", Type.LIST_OF_VARIANT.valueOf(subset.getData().stream().map(Value::fromTypedValue).toArray(Value[]::new)));
    return Type.getType(DataSubset.QNAME).valueOf(ImmutableDictionary.of(fields));
  }
}
