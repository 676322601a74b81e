/*
 * Defines the CSV header for request-handler audit logs. The columns record traffic direction,
 * whether a row was written before or after processing, the environment, the feature, the sub path
 * and the outcome. A private enum holds the labels in order, and Layout hands them, with a numeric
 * timestamp format, to CsvLayout.
 */
package com.torneno.connectedenvironments.logging;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class ConnectedEnvironmentHandlerAuditLayout {

    private ConnectedEnvironmentHandlerAuditLayout() {}

    private enum ConnectedEnvironmentHandlerAuditColumn {
        TIMESTAMP("Timestamp"),
        DIRECTION("Direction"),
        BEFORE_OR_AFTER_REQUEST("Before or After Request Processed"),
        CE_ID("ID"),
        CE_NAME("Name"),
        CE_URL("URL"),
        CE_IP("IP Address"),
        FEATURE_HANDLER("Feature"),
        SUBPATH("Sub Path"),
        STATUS_CODE("Status Code"),
        ERROR_OCCURRED("Error Occurred"),
        ERROR_MESSAGE("Error Message");

        private String label;

        ConnectedEnvironmentHandlerAuditColumn(String label) {
            this.label = label;
        }

        public String getColumnName() {
            return label;
        }

        /**
         * The declaration order here matches the order of values in
         * ConnectedEnvironmentHandlerAuditLogEvent.getElements, which has no Timestamp entry. Keep
         * both in step when adding a column.
         */
        public static List<String> getAllColumnNames() {
            return Arrays.stream(ConnectedEnvironmentHandlerAuditColumn.values())
                    .map(ConnectedEnvironmentHandlerAuditColumn::getColumnName).collect(Collectors.toList());
        }
    }

    public static class Layout extends CsvLayout {
        public Layout() {
            super(ConnectedEnvironmentHandlerAuditColumn.getAllColumnNames(), CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
        }
    }
}
