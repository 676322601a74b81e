// Stand-in for the platform's AbstractLogScheduler: runs a logging task at a fixed rate while the Spring context is up.
package com.torneno.common.monitoring;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;

public abstract class AbstractLogScheduler {
  private static final Logger LOG = Logger.getLogger(AbstractLogScheduler.class);

  private ScheduledExecutorService executor;

  protected abstract Runnable getLoggingRunnable();

  protected abstract boolean isLoggingEnabled();

  protected abstract long getLogPeriodMs();

  /** First run one period after start. A failed run is logged and the next one still happens. */
  @PostConstruct
  public void start() {
    if (!isLoggingEnabled()) {
      return;
    }
    Runnable task = getLoggingRunnable();
    executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, getClass().getSimpleName());
      thread.setDaemon(true);
      return thread;
    });
    long periodMs = getLogPeriodMs();
    executor.scheduleAtFixedRate(() -> {
      try {
        task.run();
      } catch (RuntimeException e) {
        LOG.error("Scheduled logging failed", e);
      }
    }, periodMs, periodMs, TimeUnit.MILLISECONDS);
  }

  @PreDestroy
  public void stop() {
    if (executor != null) {
      executor.shutdownNow();
    }
  }
}
