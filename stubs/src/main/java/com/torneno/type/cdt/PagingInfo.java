// Stand-in for the platform's PagingInfo CDT: startIndex, batchSize and sort of a page request, as a record.
package com.torneno.type.cdt;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

/** Its fields are read back through toTypedValue(): an ImmutableDictionary keyed by field name. */
public class PagingInfo extends GeneratedCdt {

  /** Takes the fields of a PagingInfo record or of a MAP with the same keys; a null value gives no fields. */
  public PagingInfo(TypedValue value, TypeService typeService) {
    super("PagingInfo");
    if (value.getValue() != null) {
      putAll((ImmutableDictionary) value.getValue());
    }
  }
}
