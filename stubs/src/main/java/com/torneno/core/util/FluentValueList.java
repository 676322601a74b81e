// Stand-in for the platform's FluentValueList: builds a list value item by item.
package com.torneno.core.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

public class FluentValueList {
  private final List<Value> items = new ArrayList<>();

  public FluentValueList add(Value value) {
    items.add(value);
    return this;
  }

  /** A LIST_OF_VARIANT of the items. */
  public Value toValue() {
    return Type.LIST_OF_VARIANT.valueOf(items.toArray(new Value[0]));
  }

  /** A LIST_OF_STRING when the element type is STRING (so it stays text even when empty), else as toValue(). */
  public Value toValue(Type elementType) {
    if (!Type.STRING.equals(elementType)) {
      return toValue();
    }
    return Type.LIST_OF_STRING.valueOf(Type.LIST_OF_STRING.castStorage(toValue(), null));
  }
}
