// Stand-in for the platform's Value: an expression value, a Type with the Java storage it holds.
package com.torneno.core.expr.portable;

import com.torneno.core.Constants;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.Objects;

public class Value<T> {
  public static final Value TRUE = new Value(Type.BOOLEAN, Boolean.TRUE);
  public static final Value FALSE = new Value(Type.BOOLEAN, Boolean.FALSE);

  private final Type type;
  private final Object value;

  public Value(Type type, Object value) {
    this.type = type;
    this.value = value;
  }

  public static boolean isNull(Value value) {
    return value == null || value.isNull();
  }

  public static Value fromTypedValue(TypedValue typedValue) {
    return new Value(typedValue.getInstanceType(), typedValue.getValue());
  }

  @SuppressWarnings("unchecked")
  public T getValue() {
    return (T) value;
  }

  public Type getType() {
    return type;
  }

  public boolean isNull() {
    return value == null;
  }

  /** Numbers as they are, booleans as 1 or 0, text parsed; null is 0. */
  public long longValue() {
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    if (value instanceof Boolean) {
      return (Boolean) value ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    }
    return value == null ? 0 : Long.parseLong(value.toString().trim());
  }

  /** Booleans as they are, numbers true unless 0, text true only for "true"; null is false. */
  public boolean booleanValue() {
    if (value instanceof Number) {
      return ((Number) value).doubleValue() != 0;
    }
    return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
  }

  public Object toTypedValue() {
    return new TypedValue(type, value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Value && type.equals(((Value<?>) o).type) && Objects.deepEquals(value, ((Value<?>) o).value);
  }

  @Override
  public int hashCode() {
    return 31 * type.hashCode() + Arrays.deepHashCode(new Object[] {value});
  }

  @Override
  public String toString() {
    return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
  }
}
