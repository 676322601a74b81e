package com.torneno.connectedenvironments.persistence;

import java.security.PublicKey;
import java.util.Optional;

public interface ConnectedEnvironmentPublicKeyDao {

  Optional<ConnectedEnvironmentPublicKey> findByUrl(String url);

  /** Stores the key for the URL, replacing any key stored before. */
  void storeKeyForUrl(String url, PublicKey publicKey);
}
