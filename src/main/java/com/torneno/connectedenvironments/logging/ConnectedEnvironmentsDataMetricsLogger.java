/*
 * Computes a snapshot of connected environment counts for the metrics scheduler. It loads every
 * stored environment and feeds each one to a stats builder, which produces the totals.
 */
package com.torneno.connectedenvironments.logging;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class ConnectedEnvironmentsDataMetricsLogger {
    private ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;

    public ConnectedEnvironmentsDataMetricsLogger(ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider) {
        this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
    }

    /**
     * When called through a Spring-proxied bean, this runs in one transaction, so loading the
     * environments and reading their fields share it.
     */
    @Transactional
    public ConnectedEnvironmentsStats getConnectedEnvironmentsStats() {
        ConnectedEnvironmentsStats.ConnectedEnvironmentsStatsBuilder connectedEnvironmentsStatsBuilder = ConnectedEnvironmentsStats.ConnectedEnvironmentsStatsBuilder.builder();
        // Loads all environments in a single call. An empty result builds stats with no
        // environment added.
        List<ConnectedEnvironment> connectedEnvironments = connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao().getAll();
        for (ConnectedEnvironment connectedEnvironment : connectedEnvironments) {
            connectedEnvironmentsStatsBuilder.addEnvironment(connectedEnvironment);
        }
        return connectedEnvironmentsStatsBuilder.build();
    }

}
