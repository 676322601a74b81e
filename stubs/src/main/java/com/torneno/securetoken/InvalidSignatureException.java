// Stand-in for the platform's InvalidSignatureException: a token whose signature does not verify.
package com.torneno.securetoken;

public class InvalidSignatureException extends RuntimeException {

  public InvalidSignatureException(String message, Throwable cause) {
    super(message, cause);
  }
}
