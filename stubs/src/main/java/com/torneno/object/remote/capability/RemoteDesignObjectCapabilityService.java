// Stand-in for the platform's RemoteDesignObjectCapabilityService: the types the settings' designObjectCapability.<capability> names have it.
package com.torneno.object.remote.capability;

import com.torneno.object.remote.RemoteDesignObjectDefinition;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Arrays;

public class RemoteDesignObjectCapabilityService {
  public boolean hasCapability(RemoteDesignObjectDefinition definition, String capability) {
    return Arrays.asList(ConfigurationFactory.getSetting("designObjectCapability." + capability, "").split(","))
        .contains(definition.getType().getQNameAsString());
  }
}
