// Stand-in for the platform's ServerAPI: server-side value conversions.
package com.torneno.expr.server;

import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

public final class ServerAPI {
  private ServerAPI() {
  }

  public static TypedValue valueToTypedValue(Value value) {
    return (TypedValue) value.toTypedValue();
  }
}
