/*
 * Captures one audit event about a connected environment and turns it into a row of strings for
 * the audit log. Each event pairs an environment with an EventType and an error message. Callers
 * can convert a persistence action type into an event type with fromAction before constructing the
 * event. getElements reads the environment's fields in a fixed order, and a null id or error
 * message becomes an empty string.
 */
package com.torneno.connectedenvironments.logging;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectedEnvironmentAuditLogEvent {
    /**
     * <p>
     * Maps ConnectedEnvironment ActionTypes to EventType
     * </p>
     */
    private static final Map<ConnectedEnvironment.ActionType, EventType> actionToEvent;
    static {
        Map<ConnectedEnvironment.ActionType, EventType> m = new HashMap<>();
        m.put(ConnectedEnvironment.ActionType.ENABLED, EventType.ENABLED);
        m.put(ConnectedEnvironment.ActionType.DISABLED, EventType.DISABLED);
        m.put(ConnectedEnvironment.ActionType.ENABLED_REMOTE, EventType.ENABLED_REMOTE);
        m.put(ConnectedEnvironment.ActionType.DISABLED_REMOTE, EventType.DISABLED_REMOTE);
        m.put(ConnectedEnvironment.ActionType.DEPLOYMENT_ENABLED, EventType.DEPLOYMENT_ENABLED);
        m.put(ConnectedEnvironment.ActionType.DEPLOYMENT_DISABLED, EventType.DEPLOYMENT_DISABLED);
        // An approved action is logged as a CREATED event rather than under a name of its own.
        m.put(ConnectedEnvironment.ActionType.APPROVED, EventType.CREATED);
        actionToEvent = Collections.unmodifiableMap(m);
    }

    public ConnectedEnvironmentAuditLogEvent(ConnectedEnvironment environment, EventType type) {
        this.environment = environment;
        this.type = type;
        this.errorMessage = "";
    }

    /**
     * Used when there is no environment to report. A default-built environment supplies the object
     * that getElements reads, so the type and the error message carry the content.
     */
    public ConnectedEnvironmentAuditLogEvent(EventType type, String errorMessage) {
        this.environment = ConnectedEnvironmentBuilder.builder().build();
        this.type = type;
        this.errorMessage = errorMessage;
    }

    private final ConnectedEnvironment environment;
    private final EventType type;
    private final String errorMessage;

    public enum EventType {
        CREATED, DISABLED, ENABLED, DISABLED_REMOTE, ENABLED_REMOTE, DELETED, DELETED_REMOTE, BOOTSTRAPPED,
        DEPLOYMENT_ENABLED, DEPLOYMENT_DISABLED;
    }

    public static EventType fromAction(ConnectedEnvironment.ActionType action) {
        // Returns null for any action type that has no entry in the map, including a null action.
        return actionToEvent.get(action);
    }

    public List<String> getElements() {
        // getId returns a boxed value, so an environment without an id logs an empty cell instead
        // of the text "null".
        String id = environment.getId() == null ? "" : Long.toString(environment.getId());
        String errorMessage = this.errorMessage == null ? "" : this.errorMessage;

        // The order is: event type, id, name, URL, the enabled and remote-enabled flags, created
        // date, last action type, actor name, actor username, action date and IP, followed by the
        // error message.
        return Arrays.asList(
                type.toString(),
                id,
                environment.getName(),
                environment.getUrl(),
                Boolean.toString(environment.isEnabled()),
                Boolean.toString(environment.isRemoteEnabled()),
                environment.getCreatedDate().toString(),
                environment.getLastActionType().toString(),
                environment.getLastActionActorName(),
                environment.getLastActionActorUsername(),
                environment.getLastActionDate().toString(),
                environment.getLastActionIp(),
                errorMessage);
    }
}
