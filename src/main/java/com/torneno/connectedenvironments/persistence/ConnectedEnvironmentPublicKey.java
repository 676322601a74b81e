package com.torneno.connectedenvironments.persistence;

import java.security.PublicKey;

/**
 * The public key stored for a remote environment's URL.
 */
public class ConnectedEnvironmentPublicKey {
  private final String url;
  private final PublicKey publicKey;

  public ConnectedEnvironmentPublicKey(String url, PublicKey publicKey) {
    this.url = url;
    this.publicKey = publicKey;
  }

  public String getUrl() { return url; }

  public PublicKey getPublicKey() { return publicKey; }
}
