// Stand-in for the platform's API: converts between expression values and typed values.
package com.torneno.core;

import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

public final class API {
  private API() {
  }

  public static Object valueToTypedValue(Value value) {
    return value.toTypedValue();
  }

  public static Value typedValueToValue(TypedValue typedValue) {
    return Value.fromTypedValue(typedValue);
  }
}
