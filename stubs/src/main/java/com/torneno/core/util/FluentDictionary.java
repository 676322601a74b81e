// Stand-in for the platform's FluentDictionary: builds a MAP value entry by entry.
package com.torneno.core.util;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public class FluentDictionary {
  private final Map<String, Value> entries = new LinkedHashMap<>();

  public static FluentDictionary create() {
    return new FluentDictionary();
  }

  public FluentDictionary put(String key, Value value) {
    entries.put(key, value);
    return this;
  }

  @SuppressWarnings("unchecked")
  public Value<Dictionary> toValue() {
    return Type.MAP.valueOf(ImmutableDictionary.of(entries));
  }
}
