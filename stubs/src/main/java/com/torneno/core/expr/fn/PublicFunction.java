// Stand-in for the platform's PublicFunction: a Function open to every caller.
package com.torneno.core.expr.fn;

public abstract class PublicFunction extends Function {
  private static final long serialVersionUID = 1L;
}
