// Stand-in for the platform's own data store: the few process models, recorded queries and rule metrics an environment's settings hold.
package com.torneno.suiteapi.common;

import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.ArrayList;
import java.util.List;

public final class PlatformData {
  private PlatformData() {}

  /** The rows of a setting such as {@code processModels=1:uuid:Name:1024:10;2:...}: rows split at ';', fields at ':'. */
  public static List<String[]> rows(String key) {
    List<String[]> rows = new ArrayList<>();
    for (String row : ConfigurationFactory.getSetting(key, "").split(";")) {
      if (!row.isBlank()) {
        rows.add(row.trim().split(":", -1));
      }
    }
    return rows;
  }

  /** At most batchSize rows (all when it is negative) from index start, counted from 0. */
  public static <T> List<T> page(List<T> rows, int start, int batchSize) {
    int from = Math.min(Math.max(start, 0), rows.size());
    return rows.subList(from, batchSize < 0 ? rows.size() : Math.min(rows.size(), from + batchSize));
  }
}
