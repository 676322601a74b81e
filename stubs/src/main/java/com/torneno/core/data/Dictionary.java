// Stand-in for the platform's Dictionary: a keyed set of expression values.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

public interface Dictionary {
  Value get(Object key);

  /** The storage of the entry at {@code key}, or null when absent. */
  default Object getAtKey(String key) {
    Value value = get(key);
    return value == null ? null : value.getValue();
  }
}
