package com.torneno.connectedenvironments;

/**
 * Base of the checked exceptions raised when working with a connected environment.
 */
public class EnvironmentException extends Exception {

  public EnvironmentException() { super(); }

  public EnvironmentException(String message) { super(message); }

  public EnvironmentException(Throwable t) { super(t); }

  public EnvironmentException(String message, Throwable t) { super(message, t); }
}
