/*
 * Holds one connected environment and the last action recorded on it as a mutable bean. Its fields
 * are package-private so ConnectedEnvironmentBuilder and the JDBC DAO in this package can fill
 * them directly, including createdDate, which has no public setter. Ordering compares ids only,
 * and a null id sorts after every stored id, so environments not yet inserted come last.
 */
package com.torneno.connectedenvironments.persistence;

import java.sql.Date;
import java.util.Comparator;

/**
 * A connection to another environment. Built with {@link ConnectedEnvironmentBuilder}; the natural
 * order is by id, so environments sort in the order they were connected.
 */
public class ConnectedEnvironment implements Comparable<ConnectedEnvironment> {

  /**
   * Stored in last_action_type by constant name and read back with Enum.valueOf, so renaming or
   * removing a constant makes stored rows holding the old name fail to map.
   */
  public enum ActionType {
    APPROVED, BOOTSTRAPPED, DELETED_REMOTE, DEPLOYMENT_DISABLED, DEPLOYMENT_ENABLED, DISABLED,
    DISABLED_REMOTE, ENABLED, ENABLED_REMOTE
  }

  /**
   * nullsLast keeps compareTo from throwing when an environment has no id yet. Two null ids
   * compare as equal.
   */
  private static final Comparator<ConnectedEnvironment> BY_ID =
      Comparator.comparing(ConnectedEnvironment::getId, Comparator.nullsLast(Comparator.naturalOrder()));

  /**
   * Boxed so that null can mean the environment has no stored row. The DAO's createOrUpdate
   * inserts when it sees null here.
   */
  Long id;
  String name;
  String url;
  boolean enabled;
  boolean remoteEnabled;
  boolean canSendDirectDeployment;
  boolean deleted;
  Date createdDate;
  /**
   * The lastAction fields together record the last action: what it was, the actor's name and
   * username, when it happened and from which IP.
   */
  ActionType lastActionType;
  String lastActionActorName;
  String lastActionActorUsername;
  Date lastActionDate;
  String lastActionIp;

  public Long getId() { return id; }

  public void setId(Long id) { this.id = id; }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  public String getUrl() { return url; }

  public void setUrl(String url) { this.url = url; }

  public boolean isEnabled() { return enabled; }

  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public boolean isRemoteEnabled() { return remoteEnabled; }

  public void setRemoteEnabled(boolean remoteEnabled) { this.remoteEnabled = remoteEnabled; }

  public boolean isCanSendDirectDeployment() { return canSendDirectDeployment; }

  public void setCanSendDirectDeployment(boolean canSendDirectDeployment) {
    this.canSendDirectDeployment = canSendDirectDeployment;
  }

  public boolean isDeleted() { return deleted; }

  public Date getCreatedDate() { return createdDate; }

  public ActionType getLastActionType() { return lastActionType; }

  public void setLastActionType(ActionType lastActionType) { this.lastActionType = lastActionType; }

  public String getLastActionActorName() { return lastActionActorName; }

  public void setLastActionActorName(String lastActionActorName) { this.lastActionActorName = lastActionActorName; }

  public String getLastActionActorUsername() { return lastActionActorUsername; }

  public void setLastActionActorUsername(String lastActionActorUsername) {
    this.lastActionActorUsername = lastActionActorUsername;
  }

  public Date getLastActionDate() { return lastActionDate; }

  public void setLastActionDate(Date lastActionDate) { this.lastActionDate = lastActionDate; }

  public String getLastActionIp() { return lastActionIp; }

  public void setLastActionIp(String lastActionIp) { this.lastActionIp = lastActionIp; }

  /**
   * Only ids are compared, so two environments with the same id count as equal here even when
   * their other fields differ, and a sorted set keeps just one of them.
   */
  @Override
  public int compareTo(ConnectedEnvironment other) {
    return BY_ID.compare(this, other);
  }
}
