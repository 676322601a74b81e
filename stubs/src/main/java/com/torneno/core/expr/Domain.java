// Stand-in for the platform's Domain: the namespace of an expression function's name.
package com.torneno.core.expr;

public enum Domain {
  SYS
}
