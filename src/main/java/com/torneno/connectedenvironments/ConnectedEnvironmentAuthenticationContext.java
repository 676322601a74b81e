/*
 * Carries the result of checking an incoming JWT: the matched connected environment, the raw token
 * string, the parsed Token and the caller's IP address. All four values are set once through the
 * constructor and only read through getters; no setters exist, so a context never changes after it
 * is built.
 */
package com.torneno.connectedenvironments;

import com.torneno.securetoken.Token;
import com.torneno.type.cdt.ConnectedEnvironmentDto;

/**
 * JWT payload dto (POJO)
 */
public class ConnectedEnvironmentAuthenticationContext {

  private ConnectedEnvironmentDto connectedEnvironment;
  private String jwtToken;
  private final Token token;
  private String remoteIpAddress;

  public ConnectedEnvironmentAuthenticationContext(final ConnectedEnvironmentDto connectedEnvironment,
      final String jwtToken, final Token token, final String remoteIpAddress) {
    this.connectedEnvironment = connectedEnvironment;
    this.jwtToken = jwtToken;
    this.token = token;
    this.remoteIpAddress = remoteIpAddress;
  }

  public ConnectedEnvironmentDto getConnectedEnvironment() {
    return connectedEnvironment;
  }

  public String getJwtToken() {
    return jwtToken;
  }

  public Token getToken() {
    return token;
  }

  public String getRemoteIpAddress() {
    return remoteIpAddress;
  }

}
