package com.torneno.connectedenvironments;

/**
 * Signals that an environment request was not found, as distinct from the environment itself. It
 * extends EnvironmentException directly, not EnvironmentNotFoundException, so each must be caught
 * separately.
 */
public class EnvironmentRequestNotFoundException extends EnvironmentException {

  /**
  * Constructs an instance of the EnvironmentRequestNotFoundException with no detail message
  */
  public EnvironmentRequestNotFoundException() { super(); }

  /**
  * Constructs an instance of the EnvironmentRequestNotFoundException with the specified detail message
  *
  * @param message The detail message
  */
  public EnvironmentRequestNotFoundException(String message) { super(message); }

  /**
  * Constructs an instance of the EnvironmentRequestNotFoundException with the specified {@link Throwable}
  *
  * @param t The cause of what causes the environment request not found exception
  */
  public EnvironmentRequestNotFoundException(Throwable t) { super(t); }


  /**
  * Constructs an instance of the EnvironmentRequestNotFoundException with the specified detail message and the cause
  *
  * @param message The detail message
  * @param t The cause of what causes the environment request not found exception
  */
  public EnvironmentRequestNotFoundException(String message, Throwable t) { super(message, t); }

}
