/*
 * Records one audit entry for a connected-environment request handler. The entry is assembled step
 * by step through a fluent Builder and then frozen into an immutable event. Callers set the
 * direction with inbound or outbound and the timing with before or after. Environment details come
 * either from a DTO or one field at a time, followed by the feature, sub path, status code and
 * error details. build copies every builder field into the event, and getElements renders them as
 * strings in the handler audit column order, blanking absent optional values.
 */
package com.torneno.connectedenvironments.logging;

import com.torneno.type.cdt.ConnectedEnvironmentDto;

import java.util.Arrays;
import java.util.List;

public final class ConnectedEnvironmentHandlerAuditLogEvent {
    private final Direction direction;
    private final BeforeOrAfterRequestProcessed beforeOrAfterRequestProcessed;
    private final Long environmentId;
    private final String environmentUrl;
    private final String environmentName;
    private final String lastActionIp;
    private final String feature;
    private final String subPath;
    private final Integer statusCode;
    private final boolean errorOccurred;
    private final String errorMessage;

    private ConnectedEnvironmentHandlerAuditLogEvent(Builder builder) {
        this.environmentId = builder.environmentId;
        this.environmentUrl = builder.environmentUrl;
        this.environmentName = builder.environmentName;
        this.lastActionIp = builder.lastActionIp;
        this.direction = builder.direction;
        this.beforeOrAfterRequestProcessed = builder.beforeOrAfterRequestProcessed;
        this.feature = builder.feature;
        this.subPath = builder.subPath;
        this.errorOccurred = builder.errorOccurred;
        this.errorMessage = builder.errorMessage;
        this.statusCode = builder.statusCode;
    }

    public enum Direction {
        INCOMING, OUTGOING;
    }

    public enum BeforeOrAfterRequestProcessed {
        BEFORE, AFTER;
    }

    /**
     * Package-private, so only code in this logging package reads the row. Direction and timing
     * are rendered with name(), so both must be set on the builder; otherwise this throws a
     * NullPointerException. Feature and sub path are passed through unchanged, including null.
     */
    List<String> getElements() {
        // Optional fields become empty strings. For example, an event built from
        // inbound().before() alone gives: INCOMING, BEFORE, four empty strings, null feature, null
        // sub path, an empty status, false, and an empty message.
        String id = environmentId == null ? "" : Long.toString(environmentId);
        String loggedStatusCode = statusCode == null ? "" : Integer.toString(statusCode);
        String loggedErrorMessage = errorMessage == null ? "" : errorMessage;
        String url = environmentUrl == null ? "" : environmentUrl;
        String name = environmentName == null ? "" : environmentName;
        String loggedIpAddress = lastActionIp == null ? "" : lastActionIp;

        return Arrays.asList(
                direction.name(),
                beforeOrAfterRequestProcessed.name(),
                id,
                name,
                url,
                loggedIpAddress,
                feature,
                subPath,
                loggedStatusCode,
                String.valueOf(errorOccurred),
                loggedErrorMessage);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Integer statusCode;
        private Long environmentId;
        private String environmentUrl;
        private String environmentName;
        private String lastActionIp;
        private Direction direction;
        private BeforeOrAfterRequestProcessed beforeOrAfterRequestProcessed;
        private String feature;
        private String subPath;
        private boolean errorOccurred;
        private String errorMessage;

        /**
         * Copies the id, URL, name and last action IP from the DTO, and a null DTO leaves all four
         * untouched. Call order decides the winner: a later single-field setter overrides these
         * values, and a later call here overwrites earlier setters, even with null fields.
         */
        public Builder environment(ConnectedEnvironmentDto environment) {
            if (environment != null) {
                this.environmentId = environment.getId();
                this.environmentUrl = environment.getUrl();
                this.environmentName = environment.getName();
                this.lastActionIp = environment.getLastActionIp();
            }
            return this;
        }

        public Builder environmentId(Long environmentId) {
            this.environmentId = environmentId;
            return this;
        }

        public Builder environmentUrl(String environmentUrl) {
            this.environmentUrl = environmentUrl;
            return this;
        }

        public Builder environmentName(String environmentName) {
            this.environmentName = environmentName;
            return this;
        }

        public Builder lastActionIp(String lastActionIp) {
            this.lastActionIp = lastActionIp;
            return this;
        }

        public Builder outbound() {
            this.direction = Direction.OUTGOING;
            return this;
        }

        public Builder inbound() {
            this.direction = Direction.INCOMING;
            return this;
        }

        public Builder before() {
            this.beforeOrAfterRequestProcessed = BeforeOrAfterRequestProcessed.BEFORE;
            return this;
        }

        public Builder after() {
            this.beforeOrAfterRequestProcessed = BeforeOrAfterRequestProcessed.AFTER;
            return this;
        }

        public Builder feature(String feature) {
            this.feature = feature;
            return this;
        }

        public Builder subPath(String subPath) {
            this.subPath = subPath;
            return this;
        }

        /**
         * Takes a primitive int and boxes it, so once this is called the status code is always
         * logged. If it is never called, the field stays null and the cell is empty.
         */
        public Builder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        /**
         * Only sets the flag; the builder has no way to clear it. The flag is independent of
         * errorMessage, so a message can be logged while the flag stays false.
         */
        public Builder isError() {
            this.errorOccurred = true;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        /**
         * Each call creates a new event from the builder's current state, so one builder can
         * produce several events. The event keeps the values, not the builder.
         */
        public ConnectedEnvironmentHandlerAuditLogEvent build() {
            return new ConnectedEnvironmentHandlerAuditLogEvent(this);
        }
    }
}
