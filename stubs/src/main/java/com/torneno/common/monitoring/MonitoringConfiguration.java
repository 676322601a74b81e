// Stand-in for the platform's MonitoringConfiguration: monitoring periods read from the settings.
package com.torneno.common.monitoring;

import com.torneno.suite.cfg.ConfigurationFactory;

public class MonitoringConfiguration {
  public long getConnectedEnvironmentsMetricsPeriodMs() {
    return Long.parseLong(ConfigurationFactory.getSetting("metrics.periodMs", "60000"));
  }
}
