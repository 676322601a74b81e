// Stand-in for the platform's RecordQuerySource: where a recorded query came from, by name.
package com.torneno.common.query;

public final class RecordQuerySource {
  private final String name;

  private RecordQuerySource(String name) {
    this.name = name;
  }

  public static RecordQuerySource getRecordQuerySource(String name) {
    return new RecordQuerySource(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
