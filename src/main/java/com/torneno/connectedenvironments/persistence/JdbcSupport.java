/*
 * Provides the conversions both JDBC DAOs share: between java.sql.Date and Timestamp in each
 * direction, between enums and their names, and an insert that returns the generated id. Each
 * converter passes null through unchanged, so nullable columns map to SQL NULL and back.
 */
package com.torneno.connectedenvironments.persistence;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Shared bits of the JDBC DAOs. Dates are kept as TIMESTAMP so the time of day survives.
 */
final class JdbcSupport {
  private JdbcSupport() {}

  /**
   * The Timestamp keeps the Date's full milliseconds, including the time of day. A null date gives
   * null, which binds as SQL NULL.
   */
  static Timestamp timestamp(Date date) {
    return date == null ? null : new Timestamp(date.getTime());
  }

  static Date date(ResultSet rs, String column) throws SQLException {
    Timestamp timestamp = rs.getTimestamp(column);
    // The returned Date still holds the time-of-day milliseconds, although its toString prints
    // only the date.
    return timestamp == null ? null : new Date(timestamp.getTime());
  }

  static String name(Enum<?> value) {
    return value == null ? null : value.name();
  }

  static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
    // valueOf is case-sensitive and throws IllegalArgumentException for any name that is not a
    // constant.
    return name == null ? null : Enum.valueOf(type, name);
  }

  /** Runs the INSERT and returns the generated "id". */
  static long insert(JdbcTemplate jdbc, String sql, Object[] args) {
    KeyHolder keys = new GeneratedKeyHolder();
    jdbc.update(connection -> {
      // Naming the single column "ID" makes the driver return just that generated value, which is
      // what GeneratedKeyHolder.getKey needs when it expects exactly one key.
      PreparedStatement ps = connection.prepareStatement(sql, new String[] {"ID"});
      new ArgumentPreparedStatementSetter(args).setValues(ps);
      return ps;
    }, keys);
    // getKey returns null when the driver reports no key, and then this line throws
    // NullPointerException.
    return keys.getKey().longValue();
  }
}
