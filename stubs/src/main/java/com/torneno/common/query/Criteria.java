// Stand-in for the platform's Criteria: a filter of a query, a field compared with a value.
package com.torneno.common.query;

import com.torneno.suiteapi.type.TypedValue;

public final class Criteria {
  private final String field;
  private final TypedValue value;

  Criteria(String field, TypedValue value) {
    this.field = field;
    this.value = value;
  }

  public String getField() {
    return field;
  }

  public TypedValue getValue() {
    return value;
  }
}
