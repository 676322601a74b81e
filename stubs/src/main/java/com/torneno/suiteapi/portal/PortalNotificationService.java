// Stand-in for the platform's PortalNotificationService: each notification as one JSON line in the data folder.
package com.torneno.suiteapi.portal;

import com.google.gson.Gson;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

public class PortalNotificationService {

  /** Appends {"type", "recipients", "groups", "application", "tokens"} to notifications.log. */
  public synchronized void notify(String[] usernames, Long[] groups, String application, String notificationType,
      Map tokens) throws IOException {
    Map<String, Object> line = new LinkedHashMap<>();
    line.put("type", notificationType);
    line.put("recipients", usernames);
    line.put("groups", groups);
    line.put("application", application);
    line.put("tokens", tokens);
    Path log = Paths.get(ConfigurationFactory.getSetting("dataFolder"), "notifications.log");
    Files.createDirectories(log.getParent());
    Files.writeString(log, new Gson().toJson(line) + "\n", StandardCharsets.UTF_8,
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }
}
