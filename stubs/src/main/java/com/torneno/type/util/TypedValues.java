// Stand-in for the platform's TypedValues: typed value factories.
package com.torneno.type.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;

public final class TypedValues {
  private TypedValues() {
  }

  public static TypedValue tvBoolean(Boolean b) {
    return new TypedValue(Type.BOOLEAN, b);
  }
}
