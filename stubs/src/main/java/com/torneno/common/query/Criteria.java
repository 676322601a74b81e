// Stand-in for the platform's Criteria: a filter of a query, a field compared with a value.
package com.torneno.common.query;

import com.torneno.suiteapi.type.TypedValue;

public final class Criteria {
  final String field;
  final TypedValue value;

  Criteria(String field, TypedValue value) {
    this.field = field;
    this.value = value;
  }
}
