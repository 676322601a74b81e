// Stand-in for the platform's AuthenticationDetails: the details of an Authentication, the client's IP.
package com.torneno.security.auth;

public class AuthenticationDetails {

  private final String clientIpAddress;

  public AuthenticationDetails(String clientIpAddress) {
    this.clientIpAddress = clientIpAddress;
  }

  public String getClientIpAddress() {
    return clientIpAddress;
  }
}
