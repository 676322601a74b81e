// Stand-in for the platform's PagingInfoConverter: reads a paging info from an expression value.
package com.torneno.suiteapi.common.paging;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

public class PagingInfoConverter {
  /**
   * The value is a dictionary with integer startIndex and batchSize entries; a missing startIndex
   * is 1 and a missing batchSize -1 (all rows).
   */
  public PagingInfo convertValueToPagingInfo(Value value) {
    Dictionary paging = (Dictionary) value.getValue();
    return new PagingInfo(entry(paging, "startIndex", 1), entry(paging, "batchSize", -1));
  }

  private static int entry(Dictionary paging, String key, int missing) {
    Value entry = paging.get(key);
    return Value.isNull(entry) ? missing : (int) entry.longValue();
  }
}
