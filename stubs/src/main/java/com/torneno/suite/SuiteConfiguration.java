// Stand-in for the platform's SuiteConfiguration: base URI and bootstrap settings.
package com.torneno.suite;

import com.torneno.suite.cfg.ConfigurationFactory;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

public class SuiteConfiguration {

  public String getBaseUri() {
    return ConfigurationFactory.getSetting("baseUri");
  }

  public String getScheme() {
    return URI.create(getBaseUri()).getScheme();
  }

  /** Without the leading slash ("suite"), as ConnectedEnvironmentsServlet counts it. */
  public String getContextPath() {
    return URI.create(getBaseUri()).getPath().substring(1);
  }

  public boolean isClearDevOpsInfrastructureBootstrapping() {
    return ConfigurationFactory.isSettingOn("bootstrap.clear");
  }

  public List<String> getDevOpsInfrastructureUrls() {
    return Arrays.asList(ConfigurationFactory.getSetting("bootstrap.urls", "").trim().split("\\s*,\\s*"));
  }
}
