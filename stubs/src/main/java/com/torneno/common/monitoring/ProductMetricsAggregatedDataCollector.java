// Stand-in for the platform's ProductMetricsAggregatedDataCollector: in-memory product metric counters.
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class ProductMetricsAggregatedDataCollector {
  private static final Map<String, Long> DATA = new ConcurrentHashMap<>();

  private ProductMetricsAggregatedDataCollector() {}

  public static void recordData(String key) {
    DATA.merge(key, 1L, Long::sum);
  }

  /** Adds the milliseconds elapsed since {@code startNanoTime}, a System.nanoTime() reading. */
  public static void recordTimeNanos(String key, long startNanoTime) {
    DATA.merge(key, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanoTime), Long::sum);
  }
}
