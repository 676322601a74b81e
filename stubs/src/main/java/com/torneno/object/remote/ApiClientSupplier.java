// Stand-in for the platform's ApiClientSupplier: API clients of remote design object services (none configured yet).
package com.torneno.object.remote;

public class ApiClientSupplier<C, D> {
  public <A> A getApiOrThrow(Class<A> apiType, D definition) {
    throw new IllegalStateException("No " + apiType.getSimpleName() + " client for " + definition);
  }
}
