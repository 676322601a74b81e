// Stand-in for the platform's TypedValue: a value outside the expression engine, an instance Type with its storage.
package com.torneno.suiteapi.type;

import com.torneno.core.expr.portable.Type;

import java.util.Arrays;
import java.util.Objects;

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

  @Override
  public boolean equals(Object o) {
    return o instanceof TypedValue && Objects.equals(instanceType, ((TypedValue) o).instanceType)
        && Objects.deepEquals(value, ((TypedValue) o).value);
  }

  @Override
  public int hashCode() {
    return 31 * Objects.hashCode(instanceType) + Arrays.deepHashCode(new Object[] {value});
  }
}
