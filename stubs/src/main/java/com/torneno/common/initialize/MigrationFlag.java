// Stand-in for the platform's MigrationFlag: a one-time migration marker, a file holding the version that ran.
package com.torneno.common.initialize;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class MigrationFlag {
  private final Path file;

  public MigrationFlag(Path file) {
    this.file = file;
  }

  /** True when a migration of this version or a later one has been marked. */
  public boolean hasMigrationOccurred(int version) {
    try {
      return Files.exists(file) && Integer.parseInt(Files.readString(file).trim()) >= version;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void setMigrationOccurred(int version) {
    try {
      Files.createDirectories(file.getParent());
      Files.writeString(file, Integer.toString(version));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void unSetMigrationOccurred() {
    try {
      Files.deleteIfExists(file);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
