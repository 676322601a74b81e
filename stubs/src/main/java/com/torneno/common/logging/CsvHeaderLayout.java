// Stand-in for the platform's CsvHeaderLayout: names the timestamp formats of the CSV log layouts.
package com.torneno.common.logging;

public final class CsvHeaderLayout {
  private CsvHeaderLayout() {}

  public enum TimestampFormat {
    /** The event time as epoch milliseconds. */
    NUMERIC_TIMESTAMP
  }
}
