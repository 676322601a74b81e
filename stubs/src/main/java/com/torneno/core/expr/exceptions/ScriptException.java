// Stand-in for the platform's ScriptException: an expression evaluation failed.
package com.torneno.core.expr.exceptions;

public class ScriptException extends Exception {
  private static final long serialVersionUID = 1L;

  public ScriptException(String message) {
    super(message);
  }

  public ScriptException(String message, Throwable cause) {
    super(message, cause);
  }

  public ScriptException(Throwable cause) {
    super(cause);
  }
}
