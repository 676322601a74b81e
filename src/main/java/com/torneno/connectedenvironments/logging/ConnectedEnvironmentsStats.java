/*
 * Counts connected environments into four tallies and freezes them into an immutable snapshot. A
 * ConnectedEnvironmentsStatsBuilder comes from builder(), and each environment is passed in
 * through addEnvironment. Each call raises one of the enabled/disabled counters and one of the
 * deployment counters. build() then copies the current counts into a ConnectedEnvironmentsStats.
 * Because every environment lands in both pairs, enabled plus disabled always equals
 * deployment-enabled plus deployment-disabled. The builder keeps counting after build(), so a
 * later build() shows the new additions while earlier snapshots stay as they were.
 */
package com.torneno.connectedenvironments.logging;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;

public final class ConnectedEnvironmentsStats {

	private final int enabledEnvironmentsCount;
	private final int disabledEnvironmentsCount;
	private final int deploymentEnabledEnvironmentsCount;
	private final int deploymentDisabledEnvironmentsCount;

	/**
	 * Reads the builder's fields directly; the constructor is private, so build() is the only way
	 * in.
	 */
	private ConnectedEnvironmentsStats(ConnectedEnvironmentsStatsBuilder builder) {
		this.enabledEnvironmentsCount = builder.numberOfEnabledEnvironmentsCount;
		this.disabledEnvironmentsCount = builder.numberOfDisabledEnvironmentsCount;
		this.deploymentEnabledEnvironmentsCount = builder.numberOfDeploymentEnabledEnvironmentsCount;
		this.deploymentDisabledEnvironmentsCount = builder.numberOfDeploymentDisabledEnvironmentsCount;
	}

	public int getEnabledEnvironmentsCount() {
		return this.enabledEnvironmentsCount;
	}

	public int getDisabledEnvironmentsCount() {
		return this.disabledEnvironmentsCount;
	}

	public int getDeploymentEnabledEnvironmentsCount() {
		return this.deploymentEnabledEnvironmentsCount;
	}

	public int getDeploymentDisabledEnvironmentsCount() {
		return deploymentDisabledEnvironmentsCount;
	}

	@Override
	public String toString() {
		return "ConnectedEnvironmentsStats [" +
				"enabledEnvironmentsCount=" + enabledEnvironmentsCount +
				", disabledEnvironmentsCount=" + disabledEnvironmentsCount +
				", enabledDeploymentEnvironmentsCount=" + deploymentEnabledEnvironmentsCount +
				", disabledDeploymentEnvironmentsCount=" + deploymentDisabledEnvironmentsCount +
				']';
	}

	public static class ConnectedEnvironmentsStatsBuilder {

		private int numberOfEnabledEnvironmentsCount = 0;
		private int numberOfDisabledEnvironmentsCount = 0;
		private int numberOfDeploymentEnabledEnvironmentsCount = 0;
		private int numberOfDeploymentDisabledEnvironmentsCount = 0;

		public static ConnectedEnvironmentsStatsBuilder builder() {
			return new ConnectedEnvironmentsStatsBuilder();
		}

		/**
		 * A null environment throws NullPointerException at isEnabled. Example: one enabled
		 * environment that cannot send direct deployments plus one disabled environment that can
		 * gives enabled=1, disabled=1, deploymentEnabled=1, deploymentDisabled=1.
		 */
		public ConnectedEnvironmentsStatsBuilder addEnvironment(ConnectedEnvironment ce) {
			if (ce.isEnabled()) {
				numberOfEnabledEnvironmentsCount++;
			} else {
				numberOfDisabledEnvironmentsCount++;
			}

			// The deployment pair is counted apart from the enabled flag, so a disabled
			// environment can still count as deployment-enabled.
			if (ce.isCanSendDirectDeployment()) {
				numberOfDeploymentEnabledEnvironmentsCount++;
			} else {
				numberOfDeploymentDisabledEnvironmentsCount++;
			}

			// Returning this lets calls chain, as in
			// builder().addEnvironment(a).addEnvironment(b).build().
			return this;
		}

		public ConnectedEnvironmentsStats build() {
			return new ConnectedEnvironmentsStats(this);
		}
	}
}
