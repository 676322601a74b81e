// Stand-in for the platform's ExtendedUserService: user queries over the settings' users.
package com.torneno.ag;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class ExtendedUserService {

  /**
   * One row per settings user ("user.&lt;username&gt;=first,last,type,active|inactive") whose field
   * matches the query's criteria; each row holds username, firstName, lastName, userTypeName and
   * active.
   */
  public ResultPageWithIdentifiers queryUsers(Query query) {
    Criteria criteria = ((TypedValueQuery) query).getCriteria();
    return new ResultPageWithIdentifiers(Arrays.stream(ConfigurationFactory.getSetting("users", "").split("\\s*,\\s*"))
        .map(username -> {
          String[] fields = ConfigurationFactory.getSetting("user." + username, ",,,").split("\\s*,\\s*", -1);
          Map<String, Object> row = new LinkedHashMap<>();
          row.put("username", username);
          row.put("firstName", fields[0]);
          row.put("lastName", fields[1]);
          row.put("userTypeName", fields[2]);
          row.put("active", "active".equals(fields[3]));
          return row;
        })
        .filter(row -> criteria == null || Objects.equals(row.get(criteria.getField()), criteria.getValue().getValue()))
        .toArray());
  }
}
