/*
 * Creates and persists an approved connected environment from a request, then writes a CREATED
 * audit event. The environment is saved through the DAO before it is logged.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.logging.ConnectedEnvironmentAuditLogEvent;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureAuditLogger;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentBuilder;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;

import java.sql.Date;

public final class ConnectedEnvironmentPersistenceUtil {
    private ConnectedEnvironmentPersistenceUtil() {}

    static void addConnectedEnvironment(ConnectedEnvironmentRequest request,
            ConnectedEnvironmentDao dao) {
        Date date = getDateNow();
        // The new environment starts enabled both locally and remotely, and its created date and
        // last-action date share the same instant. The approver's name, username and IP from the
        // request become the last-action actor.
        ConnectedEnvironment connectedEnvironment = ConnectedEnvironmentBuilder.builder()
                .setName(request.getName())
                .setUrl(request.getUrl())
                .setEnabled(true)
                .setRemoteEnabled(true)
                .setCreatedDate(date)
                .setLastActionType(ConnectedEnvironment.ActionType.APPROVED)
                .setLastActionActorName(request.getApproverName())
                .setLastActionActorUsername(request.getApproverUsername())
                .setLastActionDate(date)
                .setLastActionIp(request.getApproverIp())
                .build();
        dao.create(connectedEnvironment);
        DevOpsInfrastructureAuditLogger.log(ConnectedEnvironmentAuditLogEvent.EventType.CREATED, connectedEnvironment);
    }

    public static Date getDateNow() {
        // Wraps the current epoch milliseconds in a java.sql.Date, the type the builder's date
        // setters take here.
        return new Date(new java.util.Date().getTime());
    }
}
