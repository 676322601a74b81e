// Stand-in for the platform's FunctionSupplier: a bean that hands a set of functions to the engine.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Map;

public class FunctionSupplier {
  private final Map<Id, Function> functions;

  public FunctionSupplier(Map<Id, Function> functions) {
    this.functions = functions;
  }

  public Map<Id, Function> getFunctions() {
    return functions;
  }
}
