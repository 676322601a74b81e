// Stand-in for the platform's ApiClientSupplier: API clients of remote design object services (the export API only).
package com.torneno.object.remote;

import com.torneno.rdo.client.api.IxApi;

public class ApiClientSupplier<C, D> {
  public <A> A getApiOrThrow(Class<A> apiType, D definition) {
    return apiType.cast(new IxApi((RemoteDesignObjectDefinition) definition));
  }
}
