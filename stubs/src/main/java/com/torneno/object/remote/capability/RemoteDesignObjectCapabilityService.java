// Stand-in for the platform's RemoteDesignObjectCapabilityService: capabilities of remote design object services (none yet).
package com.torneno.object.remote.capability;

import com.torneno.object.remote.RemoteDesignObjectDefinition;

public class RemoteDesignObjectCapabilityService {
  public boolean hasCapability(RemoteDesignObjectDefinition definition, String capability) {
    return false;
  }
}
