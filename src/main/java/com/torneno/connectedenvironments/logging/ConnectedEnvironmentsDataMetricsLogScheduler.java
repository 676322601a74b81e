/*
 * Schedules periodic logging of connected environment metrics through the AbstractLogScheduler
 * hooks. The period comes from the monitoring configuration, and the enabled check follows the
 * INFO level of the named metrics logger. Each run gathers fresh stats and writes them as one row.
 */
package com.torneno.connectedenvironments.logging;

import com.torneno.common.monitoring.AbstractLogScheduler;
import com.torneno.common.monitoring.MonitoringConfiguration;

import org.apache.log4j.Logger;

public class ConnectedEnvironmentsDataMetricsLogScheduler extends AbstractLogScheduler {
    private final static Logger CONNECTED_ENVIRONMENTS_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.devopsinfrastructure");

    private MonitoringConfiguration config;
    private ConnectedEnvironmentsDataMetricsLogger connectedEnvironmentsDataMetricsLogger;

    public ConnectedEnvironmentsDataMetricsLogScheduler(MonitoringConfiguration config, ConnectedEnvironmentsDataMetricsLogger connectedEnvironmentsDataMetricsLogger) {
        this.config = config;
        this.connectedEnvironmentsDataMetricsLogger = connectedEnvironmentsDataMetricsLogger;
    }

    @Override
    protected Runnable getLoggingRunnable() {
        // Queries the stats again on every run, so each row is a new snapshot. The list is passed
        // to info as the message object.
        return () -> {
            ConnectedEnvironmentsStats connectedEnvironmentsStats = connectedEnvironmentsDataMetricsLogger.getConnectedEnvironmentsStats();
            CONNECTED_ENVIRONMENTS_METRICS_LOG.info(ConnectedEnvironmentsDataMetrics.getStatsAsList(connectedEnvironmentsStats));
        };
    }

    @Override
    protected boolean isLoggingEnabled() {
        // Answers from the log level set for this named logger, so log4j configuration for that
        // name decides the result.
        return CONNECTED_ENVIRONMENTS_METRICS_LOG.isInfoEnabled();
    }

    @Override
    protected long getLogPeriodMs() {
        return config.getConnectedEnvironmentsMetricsPeriodMs();
    }
}
