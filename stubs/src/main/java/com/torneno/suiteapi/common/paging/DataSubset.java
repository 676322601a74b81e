// Stand-in for the platform's DataSubset: the record type of a page of results with its total count.
package com.torneno.suiteapi.common.paging;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class DataSubset {
  public static final QName QNAME = new QName(Type.NAMESPACE, "DataSubset");

  private DataSubset() {}
}
