// Stand-in for the platform's ParameterCountException: a function got too few or too many arguments.
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.portable.Value;

public class ParameterCountException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ParameterCountException(String message) {
    super(message);
  }

  /** Throws unless {@code min <= args.length <= max}. */
  public static void check(Value[] args, int min, int max) {
    if (args.length < min || args.length > max) {
      throw new ParameterCountException(
          "Expected " + min + (min == max ? "" : " to " + max) + " arguments but got " + args.length);
    }
  }
}
