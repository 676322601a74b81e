/*
 * Supplies this environment's own RSA key pair from entries kept by the certificate service,
 * creating the keys on demand. The public and private halves are each looked up by alias. When an
 * entry is absent, or for the private half also expired, the initializer runs with admin rights
 * and the entry is read again. The public entry is Base64 text of a serialized key object. The
 * private entry is first decrypted with the system cryptographer and then decoded the same way.
 * getKeyPair reads the private half before the public half, inside one transaction.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.ssl.CertificateData;
import com.torneno.security.ssl.CertificateService;
import com.torneno.sharepoint.webpart.Base64;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

public class ConnectedEnvironmentsKeysRepository {
  /**
   * Aliases used for both certificate-service lookups, one for the public entry and one for the
   * private entry.
   */
  public static final String CE_SELF_PUBLIC = "CE-SELF-PUBLIC";
  public static final String CE_SELF_PRIVATE = "CE-SELF-PRIVATE";
  /**
   * Charset used to turn stored bytes into Base64 text, and passed again to the Base64 decoder.
   */
  public static final String ENCODING = "UTF-8";
  private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentsKeysRepository.class);
  private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;
  private final ConnectedEnvironmentsKeysInitializer keysInitializer;

  public ConnectedEnvironmentsKeysRepository(
      ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider,
      ConnectedEnvironmentsKeysInitializer keysInitializer) {
    this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
    this.keysInitializer = keysInitializer;
  }

  /**
   * Runs the same admin-context initialization with flag false that getPublicKey falls back to
   * when its entry is missing.
   */
  public void initKeys() {
    SpringSecurityContextHelper.runAsAdmin(() -> keysInitializer.initKeys(false));
  }

  /**
   * Only a missing entry triggers initialization here, and the expiration date is not consulted,
   * unlike getPrivateKey.
   */
  public RSAPublicKey getPublicKey() throws Exception {
    CertificateService certificateService = connectedEnvironmentsServiceProvider
        .getCertificateService();
    CertificateData certificateData = certificateService.getByAlias(CE_SELF_PUBLIC);
    if (certificateData == null) {
      SpringSecurityContextHelper.runAsAdmin(() -> keysInitializer.initKeys(false));
      certificateData = certificateService.getByAlias(CE_SELF_PUBLIC);
    }
    // The cast throws ClassCastException if the stored object is not an RSA public key.
    return (RSAPublicKey) deserializePublicKey(certificateData.getSerializedKey());
  }

  /**
   * The private key is read first, so an expired private entry triggers initKeys(true) before the
   * public entry is fetched. The public read then sees whatever that initialization stored.
   */
  @Transactional
  public KeyPair getKeyPair() throws Exception {
    PrivateKey privateKey = getPrivateKey();
    PublicKey publicKey = getPublicKey();
    return new KeyPair(publicKey, privateKey);
  }

  private RSAPrivateKey getPrivateKey() throws Exception {
    CertificateService certificateService = connectedEnvironmentsServiceProvider
        .getCertificateService();
    CertificateData certificateData = certificateService.getByAlias(CE_SELF_PRIVATE);
    // A missing entry or one whose expiration has passed regenerates with flag true, then the
    // lookup is repeated once.
    if (isNullOrExpired(certificateData)) {
      SpringSecurityContextHelper.runAsAdmin(() -> keysInitializer.initKeys(true));
      certificateData = certificateService.getByAlias(CE_SELF_PRIVATE);
    }
    return (RSAPrivateKey) deserializePrivateKey(certificateData.getSerializedKey());
  }

  /**
   * An entry counts as expired only when its expiration lies strictly before the current
   * millisecond. For example, an expiration one second ago is expired, while one equal to the
   * current instant is still valid.
   */
  public static boolean isNullOrExpired(CertificateData certificateData) {
    return certificateData == null || certificateData.getDateOfExpiration()
        .before(new Date(System.currentTimeMillis()));
  }

  private PublicKey deserializePublicKey(byte[] key) throws Exception {
    // The stored bytes are the UTF-8 form of Base64 text encoding a Java-serialized key object.
    String serializedKey = new String(key, ENCODING);
    return (PublicKey) Base64.decodeToObject(serializedKey, ENCODING);
  }

  private PrivateKey deserializePrivateKey(byte[] key) throws Exception {
    // Unlike the public entry, these bytes hold encrypted text, which must be decrypted before the
    // Base64 decoding.
    String encryptedKeypair = new String(key, ENCODING);
    CryptographerProvider systemCryptographerProvider = connectedEnvironmentsServiceProvider
        .getSystemCryptographerProvider();
    try {
      String decryptedSerializedKeypair = systemCryptographerProvider.get()
          .decrypt(encryptedKeypair);
      return (PrivateKey) Base64.decodeToObject(decryptedSerializedKeypair, ENCODING);
    } catch (Exception e) {
      throw new IllegalStateException("Could not decrypt using " + systemCryptographerProvider, e);
    }
  }

}
