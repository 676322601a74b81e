package com.torneno.connectedenvironments.persistence;

import java.security.PublicKey;

/**
 * The public key stored for a remote environment's URL.
 */
public class ConnectedEnvironmentPublicKey {
  private final PublicKey publicKey;

  public ConnectedEnvironmentPublicKey(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }
}
