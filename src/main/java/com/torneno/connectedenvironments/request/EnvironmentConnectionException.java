package com.torneno.connectedenvironments.request;

/**
 * A connection request the other environment did not accept, with the HTTP status it answered.
 */
public class EnvironmentConnectionException extends Exception {
  private final int statusCode;

  public EnvironmentConnectionException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
