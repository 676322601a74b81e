/*
 * Holds one instance each of the approve, deny and withdraw strategies and returns them through
 * getters, so callers pick a strategy by action without building its dependencies. The instances
 * are fixed at construction and shared by every caller.
 */
package com.torneno.connectedenvironments.service;

public class ConnectedEnvironmentRequestUpdateStrategyProvider {

    private final ConnectedEnvironmentRequestApproveStrategy approveStrategy;
    private final ConnectedEnvironmentRequestDenyStrategy denyStrategy;
    private final ConnectedEnvironmentRequestWithdrawStrategy withdrawStrategy;

    /**
     * Arguments are stored as given with no null checks, so a missing strategy shows up only when
     * its getter's result is used.
     */
    public ConnectedEnvironmentRequestUpdateStrategyProvider(ConnectedEnvironmentRequestApproveStrategy approveStrategy,
                                                             ConnectedEnvironmentRequestDenyStrategy denyStrategy,
                                                             ConnectedEnvironmentRequestWithdrawStrategy withdrawStrategy) {
        this.approveStrategy = approveStrategy;
        this.denyStrategy = denyStrategy;
        this.withdrawStrategy = withdrawStrategy;
    }

    public ConnectedEnvironmentRequestApproveStrategy getApproveStrategy() {
        return approveStrategy;
    }

    public ConnectedEnvironmentRequestDenyStrategy getDenyStrategy() {
        return denyStrategy;
    }

    public ConnectedEnvironmentRequestWithdrawStrategy getWithdrawStrategy() {
        return withdrawStrategy;
    }
}
