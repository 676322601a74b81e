// Stand-in for the platform's UserProfileService: user profiles read from the settings.
package com.torneno.suiteapi.personalization;

import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Arrays;

public class UserProfileService {

  /**
   * One profile per username, in order, from "user.&lt;username&gt;=first,last,type,active"; a user
   * missing from the settings gets empty names and type.
   */
  public UserProfile[] getUsers(String[] usernames) {
    return Arrays.stream(usernames).map(username -> {
      String[] fields = ConfigurationFactory.getSetting("user." + username, ",,").split("\\s*,\\s*", -1);
      return new UserProfile(username, fields[0], fields[1], fields[2]);
    }).toArray(UserProfile[]::new);
  }
}
