// Stand-in for the platform's FeatureToggleConfiguration: feature toggles from the settings.
package com.torneno.suite.cfg;

public class FeatureToggleConfiguration {

  public boolean enableInternalTestingApplication() {
    return toggle("internalTestingApplication");
  }

  public boolean isConnectedEnvironmentsSelfConnectionEnabled() {
    return toggle("selfConnection");
  }

  public boolean isProcessMemoryCalcEnabled() {
    return toggle("processMemoryCalc");
  }

  private static boolean toggle(String name) {
    return ConfigurationFactory.isSettingOn("toggle." + name);
  }
}
