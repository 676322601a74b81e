// Stand-in for the platform's ExtendedUserService: user queries over the settings' users.
package com.torneno.ag;

import com.torneno.common.query.Query;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExtendedUserService {

  /**
   * The one query the module sends asks for all active users ("active" equal to true, every
   * page), so this answers it: one row per active user of the settings, with "username".
   */
  public ResultPageWithIdentifiers queryUsers(Query query) {
    return new ResultPageWithIdentifiers(Arrays.stream(ConfigurationFactory.getSetting("users", "").split("\\s*,\\s*"))
        .filter(username -> ConfigurationFactory.getSetting("user." + username, "").matches(".*,\\s*active\\s*"))
        .map(username -> {
          Map<String, Object> row = new LinkedHashMap<>();
          row.put("username", username);
          return row;
        }).toArray());
  }
}
