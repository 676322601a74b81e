/*
 * Defines the CSV header for connected environment audit logs. A private enum lists each column
 * with its display label in declaration order. The nested Layout passes those labels, together
 * with a numeric timestamp format, to the shared CsvLayout base.
 */
package com.torneno.connectedenvironments.logging;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class ConnectedEnvironmentAuditLayout {

    private ConnectedEnvironmentAuditLayout() {}

    private enum ConnectedEnvironmentAuditColumn {
        TIMESTAMP("Timestamp"),
        EVENT("Event"),
        CE_ID("ID"),
        CE_NAME("Name"),
        CE_URL("URL"),
        CE_ENABLED("Enabled"),
        CE_REMOTE_ENABLED("Remote Enabled"),
        CE_CREATED_DATE("Created Date"),
        CE_LAST_ACTION_TYPE("Last Action Type"),
        CE_LAST_ACTION_NAME("Last Action Name"),
        CE_LAST_ACTION_USERNAME("Last Action Username"),
        CE_LAST_ACTION_DATE("Last Action Date"),
        CE_LAST_ACTION_IP("Last Action IP");

        private String label;

        ConnectedEnvironmentAuditColumn(String label) {
            this.label = label;
        }

        public String getColumnName() {
            return label;
        }

        /**
         * Builds the header list from values(), so the column order is the enum declaration order.
         * Reordering or inserting a constant changes the header that Layout writes.
         */
        public static List<String> getAllColumnNames() {
            return Arrays.stream(ConnectedEnvironmentAuditColumn.values()).map(col -> col.getColumnName()).collect(Collectors.toList());
        }
    }

    /**
     * Needs no arguments, because every column comes from the enum above.
     */
    public static class Layout extends CsvLayout {
        public Layout() {
            super(ConnectedEnvironmentAuditColumn.getAllColumnNames(), CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
        }
    }
}
