/*
 * Checks that a response token verifies with the signer's public key and yields its issuer, and
 * that it fails with another key or another audience.
 */
package com.torneno.connectedenvironments.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;

import org.junit.jupiter.api.Test;

import com.torneno.connectedenvironments.KeyUtils;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status;
import com.torneno.securetoken.InvalidSignatureException;
import com.torneno.securetoken.InvalidTokenException;
import com.torneno.suite.cfg.ConfigurationFactory;

class JwtUtilsTest {

  private static final String A = "http://127.0.0.1:8081/suite";
  private static final String B = "http://127.0.0.2:8082/suite";

  @Test
  void tokenVerifiesOnlyWithTheSignersKeyAndAudience() throws Exception {
    ConfigurationFactory.load("stubs/environment-a.properties");
    KeyPair signer = KeyUtils.generateKeyPair();
    // The first URL becomes the audience and the second the issuer, as the checks below show.
    String token = JwtUtils.buildResponseJwt(A, B, "Environment B", signer, Status.APPROVED);

    assertEquals(B, JwtUtils.verify(signer.getPublic(), token).getStringClaim("iss"));
    assertThrows(InvalidSignatureException.class,
        () -> JwtUtils.verify(KeyUtils.generateKeyPair().getPublic(), token));
    String toOther = JwtUtils.buildResponseJwt("http://other/suite", B, "Environment B", signer, Status.APPROVED);
    // A token for another audience fails with InvalidTokenException, not a signature error, even
    // though its signature is valid.
    assertThrows(InvalidTokenException.class, () -> JwtUtils.verify(signer.getPublic(), toOther));
  }
}
