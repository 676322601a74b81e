package com.torneno.connectedenvironments;

/**
 * A failure talking to another environment. EnvironmentTimeoutException extends this, so catching
 * this type also catches timeouts; catch the timeout first if it needs separate handling.
 */
public class EnvironmentCommunicationException extends EnvironmentException {

  /**
  * Constructs an instance of the EnvironmentCommunicationException with no detail message
  */
  public EnvironmentCommunicationException() { super(); }

  /**
  * Constructs an instance of the EnvironmentCommunicationException with the specified detail message
  *
  * @param message The detail message
  */
  public EnvironmentCommunicationException(String message) { super(message); }

  /**
  * Constructs an instance of the EnvironmentCommunicationException with the specified {@link Throwable}
  *
  * @param t The cause of what causes the environment communication exception
  */
  public EnvironmentCommunicationException(Throwable t) { super(t); }


  /**
  * Constructs an instance of the EnvironmentCommunicationException with the specified detail message and the cause
  *
  * @param message The detail message
  * @param t The cause of what causes the environment communication exception
  */
  public EnvironmentCommunicationException(String message, Throwable t) { super(message, t); }
}
