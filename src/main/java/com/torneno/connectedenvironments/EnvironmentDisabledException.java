package com.torneno.connectedenvironments;

/**
 * Signals that an environment is disabled. It extends EnvironmentException directly and is
 * unrelated to the communication failures, so catching EnvironmentCommunicationException will not
 * catch it.
 */
public class EnvironmentDisabledException extends EnvironmentException {

  /**
  * Constructs an instance of the EnvironmentDisabledException with no detail message
  */
  public EnvironmentDisabledException() { super(); }

  /**
  * Constructs an instance of the EnvironmentDisabledException with the specified detail message
  *
  * @param message The detail message
  */
  public EnvironmentDisabledException(String message) { super(message); }

  /**
  * Constructs an instance of the EnvironmentDisabledException with the specified {@link Throwable}
  *
  * @param t The cause of what causes the environment disabled exception
  */
  public EnvironmentDisabledException(Throwable t) { super(t); }


  /**
  * Constructs an instance of the EnvironmentDisabledException with the specified detail message and the cause
  *
  * @param message The detail message
  * @param t The cause of what causes the environment disabled exception
  */
  public EnvironmentDisabledException(String message, Throwable t) { super(message, t); }

}
