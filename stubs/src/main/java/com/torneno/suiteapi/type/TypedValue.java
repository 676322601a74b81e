// Stand-in for the platform's TypedValue: a value outside the expression engine, an instance Type with its storage.
package com.torneno.suiteapi.type;

import com.torneno.core.expr.portable.Type;

public class TypedValue {
  private final Type instanceType;
  private final Object value;

  public TypedValue(Type instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Type getInstanceType() {
    return instanceType;
  }

  public Object getValue() {
    return value;
  }
}
