// Stand-in for the platform's TypedValueDataSubset: a page of typed values with its paging and total count.
package com.torneno.suiteapi.common.paging;

import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class TypedValueDataSubset {
  private final PagingInfo pagingInfo;
  private final int totalCount;
  private final List<TypedValue> data;

  /** The identifiers of the rows are not kept. */
  public TypedValueDataSubset(PagingInfo pagingInfo, int totalCount, List<TypedValue> data, List<?> identifiers) {
    this.pagingInfo = pagingInfo;
    this.totalCount = totalCount;
    this.data = data;
  }

  public PagingInfo getPagingInfo() {
    return pagingInfo;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public List<TypedValue> getData() {
    return data;
  }
}
