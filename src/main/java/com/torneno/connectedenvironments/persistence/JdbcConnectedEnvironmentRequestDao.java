/*
 * Maps ConnectedEnvironmentRequest objects to and from connected_environment_request rows using
 * JdbcTemplate. values lines up fourteen column values, plus the id for UPDATE, in the statement
 * order. map reads them back by name, converting dates and enum names through JdbcSupport. The
 * lookups by URL return the newest match by id, and createOrUpdate updates in place or falls back
 * to an insert that writes a new id onto the request.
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
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Requests in the connected_environment_request table.
 */
public class JdbcConnectedEnvironmentRequestDao implements ConnectedEnvironmentRequestDao {
  /**
   * map reads columns by name, so SELECT * works whatever the column order.
   */
  private static final String SELECT = "SELECT * FROM connected_environment_request";
  /**
   * Fourteen placeholders with no id, because the database generates it. The order must match
   * values(r, false).
   */
  private static final String INSERT = "INSERT INTO connected_environment_request (name, url, nonce, request_type,"
      + " status, initiated_date, initiator_name, initiator_username, initiator_ip, approver_name,"
      + " approver_username, approver_ip, decision_date, expiration_date)"
      + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  /**
   * Fourteen SET placeholders followed by the id, matching the fifteen entries of values(r, true).
   */
  private static final String UPDATE = "UPDATE connected_environment_request SET name = ?, url = ?, nonce = ?,"
      + " request_type = ?, status = ?, initiated_date = ?, initiator_name = ?, initiator_username = ?,"
      + " initiator_ip = ?, approver_name = ?, approver_username = ?, approver_ip = ?, decision_date = ?,"
      + " expiration_date = ? WHERE id = ?";

  private final JdbcTemplate jdbc;

  public JdbcConnectedEnvironmentRequestDao(DataSource dataSource) {
    this.jdbc = new JdbcTemplate(dataSource);
  }

  @Override
  public List<ConnectedEnvironmentRequest> getAll() {
    return jdbc.query(SELECT + " ORDER BY id", this::map);
  }

  @Override
  public List<ConnectedEnvironmentRequest> getAllByUrl(String url) {
    // Returns every request type for the URL, oldest first. An unknown URL gives an empty list.
    return jdbc.query(SELECT + " WHERE url = ? ORDER BY id", this::map, url);
  }

  @Override
  public ConnectedEnvironmentRequest get(long id) {
    // A missing id gives null rather than an exception, because the query result is read with
    // findFirst.
    return jdbc.query(SELECT + " WHERE id = ?", this::map, id).stream().findFirst().orElse(null);
  }

  @Override
  public Optional<ConnectedEnvironmentRequest> findByUrl(String url,
      ConnectedEnvironmentRequest.RequestType requestType) {
    // DESC with LIMIT 1 picks the highest id. Example: if OUTGOING rows 3 and 9 both match the
    // URL, row 9 is returned. The type is compared by its constant name.
    return jdbc.query(SELECT + " WHERE url = ? AND request_type = ? ORDER BY id DESC LIMIT 1", this::map,
        url, name(requestType)).stream().findFirst();
  }

  @Override
  public Optional<ConnectedEnvironmentRequest> findByUrlAndNonce(String url, String nonce,
      ConnectedEnvironmentRequest.RequestType requestType) {
    // A null nonce binds SQL NULL, and nonce = NULL is never true in SQL, so a null nonce always
    // returns empty.
    return jdbc.query(SELECT + " WHERE url = ? AND nonce = ? AND request_type = ? ORDER BY id DESC LIMIT 1",
        this::map, url, nonce, name(requestType)).stream().findFirst();
  }

  @Override
  public void create(ConnectedEnvironmentRequest request) {
    // The generated id is set on the passed request, so the caller's object is tied to the new
    // row.
    request.id = JdbcSupport.insert(jdbc, INSERT, values(request, false));
  }

  @Override
  public ConnectedEnvironmentRequest createOrUpdate(ConnectedEnvironmentRequest request) {
    // A null id skips UPDATE. An UPDATE that changes 0 rows means the row is gone, so a new row is
    // inserted and the request gets a new id.
    if (request.id == null || jdbc.update(UPDATE, values(request, true)) == 0) {
      create(request);
    }
    // Returns the same object passed in, now holding a stored id.
    return request;
  }

  @Override
  public void delete(long id) {
    jdbc.update("DELETE FROM connected_environment_request WHERE id = ?", id);
  }

  @Override
  public void delete(Set<Long> ids) {
    // Runs one DELETE per id, each as its own statement. An empty set runs nothing, and ids with
    // no row are silently skipped.
    for (Long id : ids) {
      delete(id);
    }
  }

  @Override
  public void deleteAll() {
    jdbc.update("DELETE FROM connected_environment_request");
  }

  /**
   * The array always holds fifteen entries with the id last. copyOf with length 15 - 1 = 14 drops
   * the id for INSERT.
   */
  private static Object[] values(ConnectedEnvironmentRequest r, boolean withId) {
    Object[] values = {r.name, r.url, r.nonce, name(r.requestType), name(r.status), timestamp(r.initiatedDate),
        r.initiatorName, r.initiatorUsername, r.initiatorIp, r.approverName, r.approverUsername, r.approverIp,
        timestamp(r.decisionDate), timestamp(r.expirationDate), r.id};
    return withId ? values : Arrays.copyOf(values, values.length - 1);
  }

  private ConnectedEnvironmentRequest map(ResultSet rs, int row) throws SQLException {
    ConnectedEnvironmentRequest r = new ConnectedEnvironmentRequest();
    // getLong would return 0 for a NULL column, but id is the generated key, so it always has a
    // value.
    r.id = rs.getLong("id");
    r.name = rs.getString("name");
    r.url = rs.getString("url");
    r.nonce = rs.getString("nonce");
    r.requestType = toEnum(ConnectedEnvironmentRequest.RequestType.class, rs.getString("request_type"));
    // A status text that is not a current constant makes toEnum throw IllegalArgumentException,
    // which fails the whole query.
    r.status = toEnum(ConnectedEnvironmentRequest.Status.class, rs.getString("status"));
    r.initiatedDate = date(rs, "initiated_date");
    r.initiatorName = rs.getString("initiator_name");
    r.initiatorUsername = rs.getString("initiator_username");
    r.initiatorIp = rs.getString("initiator_ip");
    r.approverName = rs.getString("approver_name");
    r.approverUsername = rs.getString("approver_username");
    r.approverIp = rs.getString("approver_ip");
    r.decisionDate = date(rs, "decision_date");
    r.expirationDate = date(rs, "expiration_date");
    return r;
  }
}
