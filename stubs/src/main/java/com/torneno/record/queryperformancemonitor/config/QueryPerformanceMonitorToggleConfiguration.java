// Stand-in for the platform's QueryPerformanceMonitorToggleConfiguration: query monitor feature toggles read from the settings.
package com.torneno.record.queryperformancemonitor.config;

import com.torneno.suite.cfg.ConfigurationFactory;

public class QueryPerformanceMonitorToggleConfiguration {
  public boolean isQueryPerformanceMonitoringEnabled() {
    return ConfigurationFactory.isSettingOn("toggle.queryPerformanceMonitoring");
  }

  public boolean isQueryPerformanceMonitoringConnectedEnvironmentsEnabled() {
    return ConfigurationFactory.isSettingOn("toggle.queryPerformanceMonitoringConnectedEnvironments");
  }
}
