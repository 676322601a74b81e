// Stand-in for the platform's MigrationFlagHandler: hands out migration flags kept in the data folder.
package com.torneno.migration;

import com.torneno.common.initialize.MigrationFlag;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.nio.file.Paths;

public class MigrationFlagHandler {
  /** The flag file is {@code <dataFolder>/migration-<prefix>-<name>}. */
  public MigrationFlag getMigrationFlag(String prefix, String name) {
    return new MigrationFlag(Paths.get(ConfigurationFactory.getSetting("dataFolder"), "migration-" + prefix + "-" + name));
  }
}
