/*
 * Holds one request between two environments: its type and status, a nonce, who started it and
 * when, who decided it and when, and when it expires. Fields are package-private so the builder
 * and the JDBC DAO can fill them. Id, request type, initiated date, initiator name and username,
 * and expiration date have only getters, so once built they change only inside this package.
 * Ordering is by id, with a null id sorting last.
 */
package com.torneno.connectedenvironments.persistence;

import java.sql.Date;
import java.util.Comparator;

/**
 * A connection request between two environments, or a notification about an established
 * connection. Built with {@link ConnectedEnvironmentRequestBuilder}; the natural order is by id.
 */
public class ConnectedEnvironmentRequest implements Comparable<ConnectedEnvironmentRequest> {

  /**
   * Stored in request_type by constant name. The DAO's findByUrl lookups filter on that text, so
   * renaming a constant stops stored rows of the old type from matching.
   */
  public enum RequestType { INCOMING, OUTGOING, ESTABLISHED }

  /**
   * Stored in status by name and read back with Enum.valueOf, so a row holding a name that is no
   * longer a constant throws IllegalArgumentException when mapped.
   */
  public enum Status { APPROVED, DELETED, DENIED, DISABLED, ENABLED, RECEIVED, SENT, TIMED_OUT, WITHDRAWN }

  /**
   * nullsLast lets a request that was never stored be compared without a NullPointerException.
   */
  private static final Comparator<ConnectedEnvironmentRequest> BY_ID =
      Comparator.comparing(ConnectedEnvironmentRequest::getId, Comparator.nullsLast(Comparator.naturalOrder()));

  Long id;
  String name;
  String url;
  /**
   * findByUrlAndNonce matches this value exactly, along with the URL and request type.
   */
  String nonce;
  RequestType requestType;
  Status status;
  Date initiatedDate;
  String initiatorName;
  String initiatorUsername;
  String initiatorIp;
  String approverName;
  String approverUsername;
  String approverIp;
  Date decisionDate;
  /**
   * Kept as a TIMESTAMP column, so the time of day survives a save and reload.
   */
  Date expirationDate;

  public Long getId() { return id; }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  public String getUrl() { return url; }

  public void setUrl(String url) { this.url = url; }

  public String getNonce() { return nonce; }

  public void setNonce(String nonce) { this.nonce = nonce; }

  public RequestType getRequestType() { return requestType; }

  public Status getStatus() { return status; }

  public void setStatus(Status status) { this.status = status; }

  public Date getInitiatedDate() { return initiatedDate; }

  public String getInitiatorName() { return initiatorName; }

  public String getInitiatorUsername() { return initiatorUsername; }

  public String getInitiatorIp() { return initiatorIp; }

  public void setInitiatorIp(String initiatorIp) { this.initiatorIp = initiatorIp; }

  public String getApproverName() { return approverName; }

  public void setApproverName(String approverName) { this.approverName = approverName; }

  public String getApproverUsername() { return approverUsername; }

  public void setApproverUsername(String approverUsername) { this.approverUsername = approverUsername; }

  public String getApproverIp() { return approverIp; }

  public void setApproverIp(String approverIp) { this.approverIp = approverIp; }

  public Date getDecisionDate() { return decisionDate; }

  public void setDecisionDate(Date decisionDate) { this.decisionDate = decisionDate; }

  public Date getExpirationDate() { return expirationDate; }

  /**
   * Compares ids only, so two different requests with the same id sort as equal.
   */
  @Override
  public int compareTo(ConnectedEnvironmentRequest other) {
    return BY_ID.compare(this, other);
  }
}
