package com.torneno.connectedenvironments;

/**
 * Unchecked, so it can leave the admin-context lambdas that build an authentication context.
 */
public class ConnectedEnvironmentAuthenticationException extends RuntimeException {

  public enum Reason { NO_AUTH_TOKEN, NO_ISSUER, NO_PUBLIC_KEY, INVALID_ISSUER }

  private final Reason reason;

  public ConnectedEnvironmentAuthenticationException(Reason reason) {
    super("Connected environment authentication failed: " + reason);
    this.reason = reason;
  }

  public Reason getReason() {
    return reason;
  }
}
