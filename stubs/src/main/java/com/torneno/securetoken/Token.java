// Stand-in for the platform's Token: RS256 JWTs over com.auth0 java-jwt.
package com.torneno.securetoken;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

/**
 * A decoded token. Claims are read by name, registered ones included ("iss", "nbf"); an absent
 * claim reads as null.
 */
public final class Token {

  private final DecodedJWT jwt;

  private Token(DecodedJWT jwt) {
    this.jwt = jwt;
  }

  public String getStringClaim(String name) {
    return jwt.getClaim(name).asString();
  }

  public Date getDateClaim(String name) {
    return jwt.getClaim(name).asDate();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Decoder decoder() {
    return new Decoder();
  }

  public static Verifier verifier() {
    return new Verifier();
  }

  public static final class Builder {
    private final JWTCreator.Builder jwt = JWT.create();

    public Builder withClaim(String name, String value) {
      jwt.withClaim(name, value);
      return this;
    }

    public Builder withClaim(String name, Date value) {
      jwt.withClaim(name, value);
      return this;
    }

    public Builder withAudience(String audience) {
      jwt.withAudience(audience);
      return this;
    }

    public Builder withExpiresAt(Date date) {
      jwt.withExpiresAt(date);
      return this;
    }

    public Builder withNotBefore(Date date) {
      jwt.withNotBefore(date);
      return this;
    }

    public Builder withIssuer(String issuer) {
      jwt.withIssuer(issuer);
      return this;
    }

    public String sign(KeyPair keys) {
      return jwt.sign(Algorithm.RSA256((RSAPublicKey) keys.getPublic(), (RSAPrivateKey) keys.getPrivate()));
    }
  }

  /** Reads the claims without checking the signature. */
  public static final class Decoder {
    private String token;

    public Decoder withToken(String token) {
      this.token = token;
      return this;
    }

    public Token decode() {
      try {
        return new Token(JWT.decode(token));
      } catch (JWTVerificationException e) {
        throw new InvalidTokenException(e.getMessage(), e);
      }
    }
  }

  /** Checks the signature first, then the audience and the time claims (leeway in seconds). */
  public static final class Verifier {
    private String token;
    private String audience;
    private long leeway;

    public Verifier withToken(String token) {
      this.token = token;
      return this;
    }

    public Verifier withAudience(String audience) {
      this.audience = audience;
      return this;
    }

    public Verifier withLeeway(long leeway) {
      this.leeway = leeway;
      return this;
    }

    public Token verify(PublicKey key) {
      try {
        return new Token(JWT.require(Algorithm.RSA256((RSAPublicKey) key, null))
            .withAudience(audience).acceptLeeway(leeway).build().verify(token));
      } catch (SignatureVerificationException e) {
        throw new InvalidSignatureException(e.getMessage(), e);
      } catch (JWTVerificationException e) {
        throw new InvalidTokenException(e.getMessage(), e);
      }
    }
  }
}
