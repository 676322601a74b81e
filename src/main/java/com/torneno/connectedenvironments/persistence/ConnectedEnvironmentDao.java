package com.torneno.connectedenvironments.persistence;

import java.util.List;
import java.util.Optional;

public interface ConnectedEnvironmentDao {

  List<ConnectedEnvironment> getAll();

  /** The environment stored under exactly this URL. */
  Optional<ConnectedEnvironment> findByUrl(String url);

  /** Null when there is no such environment. */
  ConnectedEnvironment get(Long id);

  /** Stores a new environment, sets its generated id on it and returns that id. */
  Long create(ConnectedEnvironment environment);

  void update(ConnectedEnvironment environment);

  /** Updates the stored row, or creates one when the environment has no stored row yet. */
  void createOrUpdate(ConnectedEnvironment environment);

  void delete(Long id);

  void deleteAll();
}
