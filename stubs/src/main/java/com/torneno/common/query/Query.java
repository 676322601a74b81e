// Stand-in for the platform's Query: a query for rows of type T.
package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;

public interface Query<T> {
  PagingInfo getPagingInfo();
}
