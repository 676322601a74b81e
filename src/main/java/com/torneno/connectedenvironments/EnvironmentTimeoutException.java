package com.torneno.connectedenvironments;

/**
 * A timed-out exchange with an environment. Being an EnvironmentCommunicationException, it is
 * caught by any handler for that type unless caught earlier.
 */
public class EnvironmentTimeoutException extends EnvironmentCommunicationException {

  /**
  * Constructs an instance of the EnvironmentTimeoutException with no detail message
  */
  public EnvironmentTimeoutException() { super(); }

  /**
  * Constructs an instance of the EnvironmentTimeoutException with the specified detail message
  *
  * @param message The detail message
  */
  public EnvironmentTimeoutException(String message) { super(message); }

  /**
  * Constructs an instance of the EnvironmentTimeoutException with the specified {@link Throwable}
  *
  * @param t The cause of what causes the environment timed out exception
  */
  public EnvironmentTimeoutException(Throwable t) { super(t); }


  /**
  * Constructs an instance of the EnvironmentTimeoutException with the specified detail message and the cause
  *
  * @param message The detail message
  * @param t The cause of what causes the environment timed out exception
  */
  public EnvironmentTimeoutException(String message, Throwable t) { super(message, t); }

}
