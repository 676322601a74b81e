// Stand-in for the platform's Id: the domain-qualified name of an expression function.
package com.torneno.core.expr;

import java.util.Objects;

public final class Id {
  private final Domain domain;
  private final String name;

  public Id(Domain domain, String name) {
    this.domain = domain;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Id && domain == ((Id) o).domain && Objects.equals(name, ((Id) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, name);
  }
}
