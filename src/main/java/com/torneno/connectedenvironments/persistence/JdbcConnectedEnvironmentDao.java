/*
 * Maps ConnectedEnvironment objects to and from connected_environment rows using Spring's
 * JdbcTemplate. values builds positional arguments in the same column order as INSERT and UPDATE,
 * with the id last to fill UPDATE's WHERE clause. map reads each column back by name, turning
 * timestamps into dates and text into ActionType through JdbcSupport. createOrUpdate tries UPDATE
 * first and falls back to create, which writes the generated id onto the object passed in.
 */
package com.torneno.connectedenvironments.persistence;

import static com.torneno.connectedenvironments.persistence.JdbcSupport.date;
import static com.torneno.connectedenvironments.persistence.JdbcSupport.name;
import static com.torneno.connectedenvironments.persistence.JdbcSupport.timestamp;
import static com.torneno.connectedenvironments.persistence.JdbcSupport.toEnum;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Environments in the connected_environment table. Deleting removes the row.
 */
public class JdbcConnectedEnvironmentDao implements ConnectedEnvironmentDao {
  /**
   * Reads every column, and map picks the ones it needs by name, so the order of columns in the
   * table does not matter.
   */
  private static final String SELECT = "SELECT * FROM connected_environment";
  /**
   * Eleven placeholders with no id column, because the database generates the id. The order must
   * match values(e, false).
   */
  private static final String INSERT = "INSERT INTO connected_environment (name, url, enabled, remote_enabled,"
      + " can_send_direct_deployment, created_date, last_action_type, last_action_actor_name,"
      + " last_action_actor_username, last_action_date, last_action_ip) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  /**
   * Eleven SET placeholders followed by the id for WHERE, matching the twelve entries of values(e,
   * true).
   */
  private static final String UPDATE = "UPDATE connected_environment SET name = ?, url = ?, enabled = ?,"
      + " remote_enabled = ?, can_send_direct_deployment = ?, created_date = ?, last_action_type = ?,"
      + " last_action_actor_name = ?, last_action_actor_username = ?, last_action_date = ?, last_action_ip = ?"
      + " WHERE id = ?";

  private final JdbcTemplate jdbc;

  public JdbcConnectedEnvironmentDao(DataSource dataSource) {
    this.jdbc = new JdbcTemplate(dataSource);
  }

  @Override
  public List<ConnectedEnvironment> getAll() {
    // Sorted by id, so the list comes back in the order the environments were stored.
    return jdbc.query(SELECT + " ORDER BY id", this::map);
  }

  @Override
  public Optional<ConnectedEnvironment> findByUrl(String url) {
    // The URL must match exactly, so a URL with and without a trailing slash are different keys.
    // If several rows share a URL, ORDER BY id with LIMIT 1 returns the oldest.
    return jdbc.query(SELECT + " WHERE url = ? ORDER BY id LIMIT 1", this::map, url).stream().findFirst();
  }

  @Override
  public ConnectedEnvironment get(Long id) {
    // Uses query with findFirst instead of queryForObject, so a missing id returns null rather
    // than throwing EmptyResultDataAccessException.
    return jdbc.query(SELECT + " WHERE id = ?", this::map, id).stream().findFirst().orElse(null);
  }

  @Override
  public Long create(ConnectedEnvironment environment) {
    // Writes the generated id onto the caller's object before returning it, so a later update on
    // that same object targets the new row.
    environment.id = JdbcSupport.insert(jdbc, INSERT, values(environment, false));
    return environment.id;
  }

  @Override
  public void update(ConnectedEnvironment environment) {
    // When no row has this id, zero rows change and no error is raised.
    jdbc.update(UPDATE, values(environment, true));
  }

  @Override
  public void createOrUpdate(ConnectedEnvironment environment) {
    // The || short-circuits. A null id goes straight to create without running UPDATE. Otherwise
    // UPDATE runs, and a count of 0 means the row is gone, so a new row is inserted. For example,
    // an environment with id 7 whose row was deleted gets a fresh generated id, which replaces 7
    // on the object.
    if (environment.id == null || jdbc.update(UPDATE, values(environment, true)) == 0) {
      create(environment);
    }
  }

  @Override
  public void delete(Long id) {
    jdbc.update("DELETE FROM connected_environment WHERE id = ?", id);
  }

  @Override
  public void deleteAll() {
    jdbc.update("DELETE FROM connected_environment");
  }

  /**
   * The array always holds twelve entries with the id last. Example: when withId is false, copyOf
   * keeps 12 - 1 = 11 entries, dropping the id to match INSERT's eleven placeholders.
   */
  private static Object[] values(ConnectedEnvironment e, boolean withId) {
    Object[] values = {e.name, e.url, e.enabled, e.remoteEnabled, e.canSendDirectDeployment,
        timestamp(e.createdDate), name(e.lastActionType), e.lastActionActorName, e.lastActionActorUsername,
        timestamp(e.lastActionDate), e.lastActionIp, e.id};
    return withId ? values : Arrays.copyOf(values, values.length - 1);
  }

  private ConnectedEnvironment map(ResultSet rs, int row) throws SQLException {
    ConnectedEnvironment e = new ConnectedEnvironment();
    // getBoolean on the flag columns below returns false for SQL NULL, so a NULL flag reads back
    // as false.
    e.id = rs.getLong("id");
    e.name = rs.getString("name");
    e.url = rs.getString("url");
    e.enabled = rs.getBoolean("enabled");
    e.remoteEnabled = rs.getBoolean("remote_enabled");
    e.canSendDirectDeployment = rs.getBoolean("can_send_direct_deployment");
    e.createdDate = date(rs, "created_date");
    // Unknown text makes toEnum throw IllegalArgumentException, and a NULL column gives a null
    // type.
    e.lastActionType = toEnum(ConnectedEnvironment.ActionType.class, rs.getString("last_action_type"));
    e.lastActionActorName = rs.getString("last_action_actor_name");
    e.lastActionActorUsername = rs.getString("last_action_actor_username");
    e.lastActionDate = date(rs, "last_action_date");
    e.lastActionIp = rs.getString("last_action_ip");
    return e;
  }
}
