package com.torneno.connectedenvironments;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public final class KeyUtils {
  private KeyUtils() {}

  public static KeyPair generateKeyPair() throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  /**
   * Reads an RSA key from the PEM "PUBLIC KEY" text that PublicKeyHandler writes. Only a failure
   * to read the stream throws; any other body (empty, an error page, a broken PEM) gives empty.
   */
  public static Optional<PublicKey> readPublicKey(InputStream in) throws IOException {
    String text = IOUtils.toString(in, StandardCharsets.US_ASCII);
    try (PemReader reader = new PemReader(new StringReader(text))) {
      PemObject pem = reader.readPemObject();
      if (pem == null || !"PUBLIC KEY".equals(pem.getType())) {
        return Optional.empty();
      }
      return Optional.of(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pem.getContent())));
    } catch (IOException | GeneralSecurityException | RuntimeException e) {
      return Optional.empty();
    }
  }
}
