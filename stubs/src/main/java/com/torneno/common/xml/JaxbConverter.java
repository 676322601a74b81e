// Stand-in for the platform's JaxbConverter: binds a typed value to a Java object (here: a query).
package com.torneno.common.xml;

import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.paging.PagingInfoConverter;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

public final class JaxbConverter {
  private JaxbConverter() {}

  /** Binds a dictionary with a pagingInfo entry to a TypedValueQuery with that paging. */
  public static Object toObject(TypedValue value, Class<?> type, TypeService typeService) throws JaxbConversionException {
    Value paging = value.getValue() instanceof Dictionary ? ((Dictionary) value.getValue()).get("pagingInfo") : null;
    if (type != TypedValueQuery.class || Value.isNull(paging)) {
      throw new JaxbConversionException("Cannot bind " + value.getValue() + " to " + type.getName());
    }
    return TypedValueQuery.builder().page(new PagingInfoConverter().convertValueToPagingInfo(paging)).build();
  }
}
