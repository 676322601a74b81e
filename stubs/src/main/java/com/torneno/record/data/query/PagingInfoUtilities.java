// Stand-in for the platform's PagingInfoUtilities: converts the paging an expression gives into the paging a query takes.
package com.torneno.record.data.query;

import com.torneno.suiteapi.common.paging.PagingInfo;

public final class PagingInfoUtilities {
  private PagingInfoUtilities() {}

  /** Expressions count rows from 1, queries from 0. */
  public static PagingInfo internalizePagingInfo(PagingInfo pagingInfo) {
    return new PagingInfo(Math.max(0, pagingInfo.getStartIndex() - 1), pagingInfo.getBatchSize());
  }
}
