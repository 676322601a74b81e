/*
 * Defines the CSV header for connected environment request audit logs. The columns cover status,
 * environment identity, request type, who initiated and who approved the request with their IPs,
 * decision and expiry dates, and an error message. A private enum lists the labels in order, and
 * Layout gives them, with a numeric timestamp format, to CsvLayout.
 */
package com.torneno.connectedenvironments.logging;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class ConnectedEnvironmentRequestAuditLayout {

    private ConnectedEnvironmentRequestAuditLayout() {}

    private enum ConnectedEnvironmentRequestAuditColumn {
        TIMESTAMP("Timestamp"),
        STATUS("Status"),
        CE_ID("ID"),
        CE_NAME("Name"),
        CE_URL("URL"),
        REQ_TYPE("Request Type"),
        REQ_INITIATE_DATE("Initiated Date"),
        REQ_INITIATOR_NAME("Initiator Name"),
        REQ_INITIATOR_USERNAME("Initiator Username"),
        REQ_INITIATOR_IP("Initiator IP"),
        REQ_APPROVER_NAME("Approver Name"),
        REQ_APPROVER_USERNAME("Approver Username"),
        REQ_APPROVER_IP("Approver IP"),
        REQ_DECISION_DATE("Decision Date"),
        REQ_EXPIRE_DATE("Expiration Date"),
        REQ_ERROR_MESSAGE("Error Message");

        private String label;

        ConnectedEnvironmentRequestAuditColumn(String label) {
            this.label = label;
        }

        public String getColumnName() {
            return label;
        }

        /**
         * Follows declaration order, which matches
         * ConnectedEnvironmentRequestAuditLogEvent.getElements; that method supplies every column
         * except Timestamp.
         */
        public static List<String> getAllColumnNames() {
            return Arrays.stream(ConnectedEnvironmentRequestAuditColumn.values())
                    .map(ConnectedEnvironmentRequestAuditColumn::getColumnName).collect(Collectors.toList());
        }
    }

    public static class Layout extends CsvLayout {
        public Layout() {
            super(ConnectedEnvironmentRequestAuditColumn.getAllColumnNames(), CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
        }
    }
}
