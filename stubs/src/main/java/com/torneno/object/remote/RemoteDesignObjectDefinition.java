// Stand-in for the platform's RemoteDesignObjectDefinition: a design object type served by a remote service.
package com.torneno.object.remote;

import com.torneno.core.expr.portable.Type;

public class RemoteDesignObjectDefinition {
  private final Type type;

  public RemoteDesignObjectDefinition(Type type) {
    this.type = type;
  }

  public Type getType() {
    return type;
  }
}
