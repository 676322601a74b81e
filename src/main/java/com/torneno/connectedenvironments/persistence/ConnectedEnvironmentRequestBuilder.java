/*
 * Fills a single ConnectedEnvironmentRequest through chained setters that write its
 * package-private fields, including those with no public setter, such as id, request type and
 * expiration date. build hands back that same object. This builder has a public default
 * constructor, while the environment builder is created through a static builder() method.
 */
package com.torneno.connectedenvironments.persistence;

import java.sql.Date;

public class ConnectedEnvironmentRequestBuilder {
  /**
   * Created once per builder. Setters called after build change the request that was already
   * returned.
   */
  private final ConnectedEnvironmentRequest request = new ConnectedEnvironmentRequest();

  /**
   * Takes a primitive long that is boxed into the Long field. When setId is never called, the id
   * stays null, and the DAO's createOrUpdate inserts a new row.
   */
  public ConnectedEnvironmentRequestBuilder setId(long id) {
    request.id = id;
    return this;
  }

  public ConnectedEnvironmentRequestBuilder setName(String name) {
    request.name = name;
    return this;
  }

  public ConnectedEnvironmentRequestBuilder setUrl(String url) {
    request.url = url;
    return this;
  }

  /**
   * The nonce is matched exactly by findByUrlAndNonce, so the value set here is the one lookups
   * must repeat.
   */
  public ConnectedEnvironmentRequestBuilder setNonce(String nonce) {
    request.nonce = nonce;
    return this;
  }

  public ConnectedEnvironmentRequestBuilder setRequestType(ConnectedEnvironmentRequest.RequestType requestType) {
    request.requestType = requestType;
    return this;
  }

  public ConnectedEnvironmentRequestBuilder setStatus(ConnectedEnvironmentRequest.Status status) {
    request.status = status;
    return this;
  }

  public ConnectedEnvironmentRequestBuilder setInitiatedDate(Date initiatedDate) {
    request.initiatedDate = initiatedDate;
    return this;
  }

  public ConnectedEnvironmentRequestBuilder setInitiatorName(String initiatorName) {
    request.initiatorName = initiatorName;
    return this;
  }

  public ConnectedEnvironmentRequestBuilder setInitiatorUsername(String initiatorUsername) {
    request.initiatorUsername = initiatorUsername;
    return this;
  }

  public ConnectedEnvironmentRequestBuilder setInitiatorIp(String initiatorIp) {
    request.initiatorIp = initiatorIp;
    return this;
  }

  public ConnectedEnvironmentRequestBuilder setApproverName(String approverName) {
    request.approverName = approverName;
    return this;
  }

  public ConnectedEnvironmentRequestBuilder setApproverUsername(String approverUsername) {
    request.approverUsername = approverUsername;
    return this;
  }

  public ConnectedEnvironmentRequestBuilder setApproverIp(String approverIp) {
    request.approverIp = approverIp;
    return this;
  }

  public ConnectedEnvironmentRequestBuilder setDecisionDate(Date decisionDate) {
    request.decisionDate = decisionDate;
    return this;
  }

  /**
   * This is the only way outside the DAO to set expirationDate, because the request has no public
   * setter for it.
   */
  public ConnectedEnvironmentRequestBuilder setExpirationDate(Date expirationDate) {
    request.expirationDate = expirationDate;
    return this;
  }

  /**
   * No checks run here. A request built without setRequestType has a null type, which the DAO
   * writes as SQL NULL.
   */
  public ConnectedEnvironmentRequest build() {
    return request;
  }
}
