package com.torneno.connectedenvironments.persistence;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface ConnectedEnvironmentRequestDao {

  List<ConnectedEnvironmentRequest> getAll();

  List<ConnectedEnvironmentRequest> getAllByUrl(String url);

  /** Null when there is no such request. */
  ConnectedEnvironmentRequest get(long id);

  /** The latest request of the type for exactly this URL. */
  Optional<ConnectedEnvironmentRequest> findByUrl(String url, ConnectedEnvironmentRequest.RequestType requestType);

  /** The latest request of the type for exactly this URL and nonce. */
  Optional<ConnectedEnvironmentRequest> findByUrlAndNonce(String url, String nonce,
      ConnectedEnvironmentRequest.RequestType requestType);

  /** Stores a new request and sets its generated id on it. */
  void create(ConnectedEnvironmentRequest request);

  /** Updates the stored row, or creates one when the request has no stored row yet; returns the request. */
  ConnectedEnvironmentRequest createOrUpdate(ConnectedEnvironmentRequest request);

  void delete(long id);

  void delete(Set<Long> ids);

  void deleteAll();
}
