// Stand-in for the platform's CryptographerProvider: AES-GCM keyed by the settings' crypto.secret.
package com.torneno.common.crypto;

import com.torneno.suite.cfg.ConfigurationFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptographerProvider {

  public Cryptographer get() {
    return new Cryptographer();
  }

  /** The text is Base64 of a random 12-byte IV followed by the ciphertext and its tag. */
  public static class Cryptographer {
    private static final int IV_LENGTH = 12;

    public String encrypt(String text) throws GeneralSecurityException {
      byte[] iv = new byte[IV_LENGTH];
      new SecureRandom().nextBytes(iv);
      byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
    }

    public String decrypt(String text) throws GeneralSecurityException {
      byte[] bytes = Base64.getDecoder().decode(text);
      Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, IV_LENGTH));
      return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
      byte[] key = MessageDigest.getInstance("SHA-256")
          .digest(ConfigurationFactory.getSetting("crypto.secret").getBytes(StandardCharsets.UTF_8));
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
      return cipher;
    }
  }
}
