// Stand-in for the platform's RemoteRegistry: the remote design object types (none registered yet).
package com.torneno.object.remote;

import com.torneno.core.expr.portable.Type;

import java.util.Optional;

public class RemoteRegistry {
  public Optional<RemoteDesignObjectDefinition> getRemoteObjectForType(Type type) {
    return Optional.empty();
  }
}
