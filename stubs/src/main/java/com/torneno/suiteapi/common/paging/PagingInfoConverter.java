// Stand-in for the platform's PagingInfoConverter: reads a paging info from an expression value.
package com.torneno.suiteapi.common.paging;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

public class PagingInfoConverter {
  /** The value is a dictionary with integer startIndex and batchSize entries. */
  public PagingInfo convertValueToPagingInfo(Value value) {
    Dictionary paging = (Dictionary) value.getValue();
    return new PagingInfo(((Number) paging.getAtKey("startIndex")).intValue(), ((Number) paging.getAtKey("batchSize")).intValue());
  }
}
