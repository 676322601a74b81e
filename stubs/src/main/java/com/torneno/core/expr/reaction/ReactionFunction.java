// Stand-in for the platform's ReactionFunction: a named action the engine activates, then commits or rolls back.
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

public interface ReactionFunction {
  String getKey();

  Value activate(Value[] args);

  default void commit(Value[] args, Value result) {
  }

  default void rollback(Value[] args, Value result) {
  }

  default boolean isEnabled() {
    return true;
  }
}
