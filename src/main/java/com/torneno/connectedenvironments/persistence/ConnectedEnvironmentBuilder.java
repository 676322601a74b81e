/*
 * Fills a single ConnectedEnvironment through chained setters that write its package-private
 * fields, then returns that object from build. The private constructor makes builder() the only
 * way to get an instance.
 */
package com.torneno.connectedenvironments.persistence;

import java.sql.Date;

public class ConnectedEnvironmentBuilder {
  /**
   * Made once per builder. build returns this same instance every time, so calling a setter after
   * build still changes the environment that was already returned.
   */
  private final ConnectedEnvironment environment = new ConnectedEnvironment();

  /**
   * Private, so callers must start from builder().
   */
  private ConnectedEnvironmentBuilder() {}

  public static ConnectedEnvironmentBuilder builder() {
    return new ConnectedEnvironmentBuilder();
  }

  public ConnectedEnvironmentBuilder setId(Long id) {
    environment.id = id;
    return this;
  }

  public ConnectedEnvironmentBuilder setName(String name) {
    environment.name = name;
    return this;
  }

  public ConnectedEnvironmentBuilder setUrl(String url) {
    environment.url = url;
    return this;
  }

  public ConnectedEnvironmentBuilder setEnabled(boolean enabled) {
    environment.enabled = enabled;
    return this;
  }

  public ConnectedEnvironmentBuilder setRemoteEnabled(boolean remoteEnabled) {
    environment.remoteEnabled = remoteEnabled;
    return this;
  }

  /**
   * The environment has no public setter for createdDate, so this builder and the DAO's row
   * mapping are the places that set it.
   */
  public ConnectedEnvironmentBuilder setCreatedDate(Date createdDate) {
    environment.createdDate = createdDate;
    return this;
  }

  public ConnectedEnvironmentBuilder setLastActionType(ConnectedEnvironment.ActionType lastActionType) {
    environment.lastActionType = lastActionType;
    return this;
  }

  public ConnectedEnvironmentBuilder setLastActionActorName(String lastActionActorName) {
    environment.lastActionActorName = lastActionActorName;
    return this;
  }

  public ConnectedEnvironmentBuilder setLastActionActorUsername(String lastActionActorUsername) {
    environment.lastActionActorUsername = lastActionActorUsername;
    return this;
  }

  public ConnectedEnvironmentBuilder setLastActionDate(Date lastActionDate) {
    environment.lastActionDate = lastActionDate;
    return this;
  }

  public ConnectedEnvironmentBuilder setLastActionIp(String lastActionIp) {
    environment.lastActionIp = lastActionIp;
    return this;
  }

  /**
   * No checks run here; any field left unset keeps its Java default, for example a null id, which
   * the DAO then treats as not yet stored.
   */
  public ConnectedEnvironment build() {
    return environment;
  }
}
