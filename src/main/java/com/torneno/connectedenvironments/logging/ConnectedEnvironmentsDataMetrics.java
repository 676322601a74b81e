/*
 * Defines the CSV format for periodic connected environment metrics and converts a stats snapshot
 * into a row for it. The public enum lists a timestamp column and four counts, and Layout passes
 * the labels with a numeric timestamp format to CsvLayout. getStatsAsList supplies the four counts
 * in the same order as the columns.
 */
package com.torneno.connectedenvironments.logging;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class ConnectedEnvironmentsDataMetrics {

    private ConnectedEnvironmentsDataMetrics() {}

    public enum ConnectedEnvironmentColumn {
        TIMESTAMP("Timestamp"),
        NUM_ENABLED_ENVIRONMENTS("Number of Enabled Environments"),
        NUM_DISABLED_ENVIRONMENTS("Number of Disabled Environments"),
        NUM_DEPLOYMENT_ENABLED_ENVIRONMENTS("Number of Deployment Enabled Environments"),
        NUM_DEPLOYMENT_DISABLED_ENVIRONMENTS("Number of Deployment Disabled Environments");

        private String label;

        ConnectedEnvironmentColumn(String label) {
            this.label = label;
        }

        public String getColumnName() {
            return label;
        }

        public static List<String> getAllColumnNames() {
            return Arrays.stream(ConnectedEnvironmentColumn.values())
                    .map(ConnectedEnvironmentColumn::getColumnName).collect(Collectors.toList());
        }
    }

    public static class Layout extends CsvLayout {
        public Layout() {
            super(ConnectedEnvironmentColumn.getAllColumnNames(), CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
        }
    }

    /**
     * Adds values in column order after Timestamp: enabled, disabled, deployment enabled, then
     * deployment disabled. A new column needs a matching add here in the same position.
     */
    public static List<Object> getStatsAsList(ConnectedEnvironmentsStats stats) {
        List<Object> connectedEnvironmentsStats = new ArrayList<>();
        connectedEnvironmentsStats.add(stats.getEnabledEnvironmentsCount());
        connectedEnvironmentsStats.add(stats.getDisabledEnvironmentsCount());
        connectedEnvironmentsStats.add(stats.getDeploymentEnabledEnvironmentsCount());
        connectedEnvironmentsStats.add(stats.getDeploymentDisabledEnvironmentsCount());
        // Read-only, so whatever receives the row cannot change it.
        return Collections.unmodifiableList(connectedEnvironmentsStats);
    }
}
