// Stand-in for the platform's ImmutableDictionary: an unmodifiable, insertion-ordered map of values.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ImmutableDictionary extends AbstractMap<String, Value> implements Dictionary {
  private static final ImmutableDictionary EMPTY = new ImmutableDictionary(Collections.emptyMap());

  private final Map<String, Value> entries;

  private ImmutableDictionary(Map<String, ? extends Value> entries) {
    this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
  }

  public static ImmutableDictionary of(Map<String, ? extends Value> entries) {
    return new ImmutableDictionary(entries);
  }

  public static ImmutableDictionary empty() {
    return EMPTY;
  }

  @SuppressWarnings("unchecked")
  public static Value<ImmutableDictionary> emptyValue() {
    return Type.MAP.valueOf(EMPTY);
  }

  @Override
  public Value get(Object key) {
    return entries.get(key);
  }

  @Override
  public Set<Entry<String, Value>> entrySet() {
    return entries.entrySet();
  }
}
