/*
 * Stores one public key per URL in connected_environment_public_key and reads it back. The key is
 * written as the bytes of its X.509 encoding through a MERGE keyed on url, so storing again for
 * the same URL replaces the row. Reads rebuild the key with an RSA KeyFactory and wrap it in
 * ConnectedEnvironmentPublicKey.
 */
package com.torneno.connectedenvironments.persistence;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * One key per URL in the connected_environment_public_key table, stored as its X.509 encoding.
 */
public class JdbcConnectedEnvironmentPublicKeyDao implements ConnectedEnvironmentPublicKeyDao {
  private final JdbcTemplate jdbc;

  public JdbcConnectedEnvironmentPublicKeyDao(DataSource dataSource) {
    this.jdbc = new JdbcTemplate(dataSource);
  }

  @Override
  public Optional<ConnectedEnvironmentPublicKey> findByUrl(String url) {
    // url is the merge key, so at most one row exists per URL. findFirst gives empty when the URL
    // was never stored.
    return jdbc.query("SELECT public_key FROM connected_environment_public_key WHERE url = ?",
        (rs, row) -> new ConnectedEnvironmentPublicKey(decode(rs.getBytes("public_key"))), url)
        .stream().findFirst();
  }

  @Override
  public void storeKeyForUrl(String url, PublicKey publicKey) {
    // getEncoded returns the key's standard encoding. Reads decode it as RSA, so only RSA keys can
    // be read back.
    jdbc.update("MERGE INTO connected_environment_public_key (url, public_key) KEY (url) VALUES (?, ?)",
        url, publicKey.getEncoded());
  }

  private static PublicKey decode(byte[] encoded) {
    try {
      return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    } catch (GeneralSecurityException e) {
      // Wrapped as unchecked because the row-mapping lambda may throw only SQLException, and
      // GeneralSecurityException is a checked exception.
      throw new IllegalStateException("Stored public key cannot be read", e);
    }
  }
}
