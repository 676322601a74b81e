// Stand-in for the platform's UserProfile: a user's names and user type.
package com.torneno.suiteapi.personalization;

public class UserProfile {

  private final String username;
  private final String firstName;
  private final String lastName;
  private final String userTypeName;

  public UserProfile(String username, String firstName, String lastName, String userTypeName) {
    this.username = username;
    this.firstName = firstName;
    this.lastName = lastName;
    this.userTypeName = userTypeName;
  }

  public String getUsername() {
    return username;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getUserTypeName() {
    return userTypeName;
  }
}
