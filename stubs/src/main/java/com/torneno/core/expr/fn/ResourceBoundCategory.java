// Stand-in for the platform's ResourceBoundCategory: what resource limits a function's speed.
package com.torneno.core.expr.fn;

public enum ResourceBoundCategory {
  WEBSERVICE
}
