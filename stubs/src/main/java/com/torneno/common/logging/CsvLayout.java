// Stand-in for the platform's CsvLayout: a log4j layout writing each event as one CSV row under a header line.
package com.torneno.common.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A row is the event's time (NUMERIC_TIMESTAMP, the only format: epoch milliseconds) followed by
 * the elements of the event's message when it is a collection, else by the message itself. A null
 * element is an empty cell.
 */
public class CsvLayout extends Layout {
  private final String header;

  public CsvLayout(List<String> headerColumns, CsvHeaderLayout.TimestampFormat timestampFormat) {
    this.header = toRow(headerColumns);
  }

  @Override
  public String format(LoggingEvent event) {
    List<Object> cells = new ArrayList<>();
    cells.add(event.getTimeStamp());
    Object message = event.getMessage();
    if (message instanceof Collection) {
      cells.addAll((Collection<?>) message);
    } else {
      cells.add(message);
    }
    return toRow(cells);
  }

  @Override
  public String getHeader() {
    return header;
  }

  /** Throwables are left out, so every line of the file stays a CSV row. */
  @Override
  public boolean ignoresThrowable() {
    return false;
  }

  @Override
  public void activateOptions() {
  }

  private static String toRow(Collection<?> cells) {
    return cells.stream().map(CsvLayout::toCell).collect(Collectors.joining(",")) + LINE_SEP;
  }

  /** Quoted, with inner quotes doubled, when the text holds a comma, a quote or a line break. */
  private static String toCell(Object cell) {
    String text = cell == null ? "" : cell.toString();
    return text.matches("(?s).*[\",\r\n].*") ? '"' + text.replace("\"", "\"\"") + '"' : text;
  }
}
