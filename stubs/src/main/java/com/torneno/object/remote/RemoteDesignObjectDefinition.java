// Stand-in for the platform's RemoteDesignObjectDefinition: a design object type served by a remote service.
package com.torneno.object.remote;

public class RemoteDesignObjectDefinition {
}
