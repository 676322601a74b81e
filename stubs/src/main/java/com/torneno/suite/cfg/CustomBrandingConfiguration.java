// Stand-in for the platform's CustomBrandingConfiguration: the site name from the settings.
package com.torneno.suite.cfg;

public class CustomBrandingConfiguration {

  public String getSitename() {
    return ConfigurationFactory.getSetting("siteName");
  }
}
