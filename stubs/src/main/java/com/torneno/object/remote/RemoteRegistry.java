// Stand-in for the platform's RemoteRegistry: the remote design object types named in the settings' designObjectTypes.
package com.torneno.object.remote;

import com.torneno.core.expr.portable.Type;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Arrays;
import java.util.Optional;

public class RemoteRegistry {
  public Optional<RemoteDesignObjectDefinition> getRemoteObjectForType(Type type) {
    return Arrays.asList(ConfigurationFactory.getSetting("designObjectTypes", "").split(",")).contains(type.getQNameAsString())
        ? Optional.of(new RemoteDesignObjectDefinition(type)) : Optional.empty();
  }
}
