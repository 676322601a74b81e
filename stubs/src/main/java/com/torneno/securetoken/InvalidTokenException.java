// Stand-in for the platform's InvalidTokenException: a malformed, expired, not yet valid or misaddressed token.
package com.torneno.securetoken;

public class InvalidTokenException extends RuntimeException {

  public InvalidTokenException(String message, Throwable cause) {
    super(message, cause);
  }
}
