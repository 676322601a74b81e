// Stand-in for the platform's Type: a value type named by a QName, with the Java storage its values hold.
package com.torneno.core.expr.portable;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.namespace.QName;

public final class Type {
  public static final String NAMESPACE = "urn:torneno:types";
  private static final Map<QName, Type> TYPES = new ConcurrentHashMap<>();

  public static final Type NULL = builtIn("Null", Object.class);
  public static final Type STRING = builtIn("String", String.class);
  public static final Type INTEGER = builtIn("Integer", Integer.class);
  public static final Type DOUBLE = builtIn("Double", Double.class);
  public static final Type BOOLEAN = builtIn("Boolean", Boolean.class);
  public static final Type MAP = builtIn("Map", ImmutableDictionary.class);
  public static final Type LIST_OF_STRING = builtIn("ListOfString", String[].class);
  public static final Type LIST_OF_VARIANT = builtIn("ListOfVariant", Value[].class);
  public static final Type TYPE = builtIn("Type", Type.class);

  private final QName qName;
  private final Class<?> storage;

  private Type(QName qName, Class<?> storage) {
    this.qName = qName;
    this.storage = storage;
  }

  private static Type builtIn(String localName, Class<?> storage) {
    Type type = new Type(new QName(NAMESPACE, localName), storage);
    TYPES.put(type.qName, type);
    return type;
  }

  /** The registered type; an unknown name registers a record type stored as an ImmutableDictionary. */
  public static Type getType(QName qName) {
    return TYPES.computeIfAbsent(qName, q -> new Type(q, ImmutableDictionary.class));
  }

  public static Value getBooleanValue(boolean b) {
    return b ? Value.TRUE : Value.FALSE;
  }

  public String getQNameAsString() {
    return qName.toString();
  }

  public Value valueOf(Object storage) {
    return new Value(this, storage);
  }

  /** BOOLEAN takes 0 as false and anything else as true; other types take the int as it is. */
  public Value valueOf(int i) {
    return this == BOOLEAN ? getBooleanValue(i != 0) : valueOf((Object) i);
  }

  public Value nullValue() {
    return new Value(this, null);
  }

  public Object toTypedValue(Object storage) {
    return new TypedValue(this, storage);
  }

  /** The storage as this type holds it; ClassCastException when it is of another kind. */
  public Object fromTypedValueStorage(Object storage) {
    return this.storage.cast(storage);
  }

  /** The value's storage converted to this type's storage. */
  public Object castStorage(Value value, AppianScriptContext context) {
    Object s = value == null ? null : value.getValue();
    if (s == null || storage.isInstance(s)) {
      return s;
    }
    if (this == STRING) {
      return value.toString();
    } else if (this == INTEGER) {
      return (int) value.longValue();
    } else if (this == TYPE) {
      return getType(QName.valueOf(s.toString()));
    } else if (this == LIST_OF_STRING && s instanceof Value[]) {
      return Arrays.stream((Value[]) s).map(v -> (String) STRING.castStorage(v, context)).toArray(String[]::new);
    }
    throw new IllegalArgumentException("Cannot cast a value of type " + value.getType() + " to " + this);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Type && qName.equals(((Type) o).qName);
  }

  @Override
  public int hashCode() {
    return qName.hashCode();
  }

  @Override
  public String toString() {
    return getQNameAsString();
  }
}
