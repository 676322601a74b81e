// Stand-in for the platform's AppianUserDetails: the principal of an authenticated user.
package com.torneno.suiteapi.security.auth;

import com.torneno.suiteapi.personalization.UserProfile;

import java.security.Principal;

public class AppianUserDetails implements Principal {

  private final UserProfile userProfile;

  public AppianUserDetails(UserProfile userProfile) {
    this.userProfile = userProfile;
  }

  public UserProfile getUserProfile() {
    return userProfile;
  }

  @Override
  public String getName() {
    return userProfile.getUsername();
  }
}
