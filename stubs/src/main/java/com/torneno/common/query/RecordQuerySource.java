// Stand-in for the platform's RecordQuerySource: where a recorded query came from.
package com.torneno.common.query;

public enum RecordQuerySource {
  GRID, RECORD_LIST, EXPRESSION;

  /** The source of that name; an unknown name fails. */
  public static RecordQuerySource getRecordQuerySource(String name) {
    return valueOf(name);
  }
}
