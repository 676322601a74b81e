// Stand-in for the platform's GeneratedCdt: a record-typed data object whose fields are held as expression values.
package com.torneno.type.cdt;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import javax.xml.namespace.QName;

public abstract class GeneratedCdt {
  private final Type type;
  private final Map<String, Value> fields = new LinkedHashMap<>();

  protected GeneratedCdt(String localName) {
    this.type = Type.getType(new QName(Type.NAMESPACE, localName));
  }

  /** A value of this CDT's record type whose storage is an ImmutableDictionary of the fields. */
  public TypedValue toTypedValue() {
    return new TypedValue(type, ImmutableDictionary.of(fields));
  }

  /**
   * The CDTs of a list value (LIST_OF_VARIANT) whose items are records or MAP dictionaries with
   * the same field names.
   */
  protected static <C extends GeneratedCdt> List<C> listOf(TypedValue list, Supplier<C> factory) {
    List<C> cdts = new ArrayList<>();
    for (Value item : (Value[]) list.getValue()) {
      C cdt = factory.get();
      cdt.putAll((ImmutableDictionary) item.getValue());
      cdts.add(cdt);
    }
    return cdts;
  }

  protected void putAll(Map<String, Value> values) {
    fields.putAll(values);
  }

  protected void set(String field, Value value) {
    fields.put(field, value);
  }

  protected void setText(String field, String text) {
    set(field, text == null ? Type.STRING.nullValue() : Type.STRING.valueOf(text));
  }

  protected void setBoolean(String field, boolean b) {
    set(field, Type.getBooleanValue(b));
  }

  protected void setLong(String field, Long l) {
    set(field, l == null ? Type.INTEGER.nullValue() : Type.INTEGER.valueOf(Math.toIntExact(l)));
  }

  /** Timestamps are held as the text of their ISO instant, which keeps the nanoseconds. */
  protected void setTimestamp(String field, Timestamp t) {
    setText(field, t == null ? null : t.toInstant().toString());
  }

  protected String getText(String field) {
    Value value = fields.get(field);
    return Value.isNull(value) ? null : value.toString();
  }

  protected boolean getBoolean(String field) {
    Value value = fields.get(field);
    return value != null && value.booleanValue();
  }

  protected Long getLong(String field) {
    Value value = fields.get(field);
    return Value.isNull(value) ? null : value.longValue();
  }

  /** Reads the ISO text written by setTimestamp, or a number of epoch milliseconds. */
  protected Timestamp getTimestamp(String field) {
    Value value = fields.get(field);
    if (Value.isNull(value)) {
      return null;
    }
    return value.getValue() instanceof Number ? new Timestamp(value.longValue())
        : Timestamp.from(Instant.parse(value.toString()));
  }
}
