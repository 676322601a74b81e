// Stand-in for the platform's NotificationConfiguration: the recipient limit from the settings.
package com.torneno.ap2.service;

import com.torneno.suite.cfg.ConfigurationFactory;

public class NotificationConfiguration {

  public int getMaxRecipients() {
    return Integer.parseInt(ConfigurationFactory.getSetting("notifications.maxRecipients", "50").trim());
  }
}
