package com.torneno.connectedenvironments;

/**
 * Signals that an environment cannot be found. It sits beside the other EnvironmentException
 * subtypes, and only a catch of EnvironmentException or this exact type handles it.
 */
public class EnvironmentNotFoundException extends EnvironmentException {

  /**
  * Constructs an instance of the EnvironmentNotFoundException with no detail message
  */
  public EnvironmentNotFoundException() { super(); }

  /**
  * Constructs an instance of the EnvironmentNotFoundException with the specified detail message
  *
  * @param message The detail message
  */
  public EnvironmentNotFoundException(String message) { super(message); }

  /**
  * Constructs an instance of the EnvironmentNotFoundException with the specified {@link Throwable}
  *
  * @param t The cause of what causes the environment not found exception
  */
  public EnvironmentNotFoundException(Throwable t) { super(t); }


  /**
  * Constructs an instance of the EnvironmentNotFoundException with the specified detail message and the cause
  *
  * @param message The detail message
  * @param t The cause of what causes the environment not found exception
  */
  public EnvironmentNotFoundException(String message, Throwable t) { super(message, t); }

}
