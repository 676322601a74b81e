/*
 * Starts environment processes with property overrides, drives them through JavaScript-like calls
 * that return JSON, and checks the files they write. One test follows the bootstrap import across
 * restarts that reuse the same data folder. The other runs a request, approve, disable and delete
 * sequence between two environments, then reads the audit CSVs, the metrics CSV and each
 * environment's notifications.log.
 */
package com.torneno.connectedenvironments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** What runs in the background of a running environment. */
class BackgroundTest {

  /**
   * Two comma-separated URLs: the first is well formed, and the second has spaces in its scheme
   * and host. The test expects only the first to be imported and the second to appear in
   * console.log.
   */
  private static final String URLS = "http://127.0.0.9:8089,ht tp://bad url";

  @Test
  void bootstrapImportsOnceUnlessCleared() throws Exception {
    // Holds the first process's data folder so later restarts reuse its stored state.
    String data;
    try (EnvironmentProcess a = new EnvironmentProcess("environment-a.properties",
        "bootstrap.urls", URLS, "toggle.internalTestingApplication", "true")) {
      JsonArray environments = a.call("connectedenvironments_getEnvironments()").getAsJsonArray();
      assertEquals(1, environments.size());
      JsonObject imported = environments.get(0).getAsJsonObject();
      assertEquals("BOOTSTRAPPED", imported.get("lastActionType").getAsString());
      // The imported environment's URL is expected to be the bootstrap URL with "/suite" appended.
      assertEquals("http://127.0.0.9:8089/suite", imported.get("url").getAsString());
      assertTrue(Files.readString(a.dataFolder.resolve("console.log")).contains("ht tp://bad url"));
      // Runs just before shutdown. The restarts below then expect 0 environments with
      // bootstrap.clear false, and 1 with true, whether the URL list is the original or a
      // different single valid URL.
      a.call("connectedEnvironments.test.populateTestData([], [])");
      data = a.settings.getProperty("dataFolder");
    }
    // Each helper call starts a new process on the saved data folder and returns how many
    // environments it lists.
    assertEquals(0, environmentsAfterStart(data, "false", URLS));
    assertEquals(1, environmentsAfterStart(data, "true", URLS));
    assertEquals(1, environmentsAfterStart(data, "true", "http://127.0.0.8:8088"));
  }

  @Test
  void auditLogsMetricsAndNotificationsAreWritten() throws Exception {
    // Metrics are written every 200 ms, so the 500 ms sleep below leaves time for more than a
    // header and one row (size > 2). Environment b allows one recipient per notification, so its
    // notifications arrive one recipient at a time, while a's list both recipients together.
    try (EnvironmentProcess a = new EnvironmentProcess("environment-a.properties", "metrics.periodMs", "200");
        EnvironmentProcess b = new EnvironmentProcess("environment-b.properties", "notifications.maxRecipients", "1")) {
      // Order matters: b approves request id 1, the one a's request created there, and a then
      // disables and deletes environment id 1, the environment created by that approval.
      a.call("connectedEnvironments.request(\"http://127.0.0.2:8082\")");
      b.call("connectedEnvironments.updateRequestStatus(1, \"APPROVED\")");
      a.call("connectedEnvironments.updateEnvironmentStatus(1, false, null)");
      a.call("connectedEnvironments.deleteEnvironment(1)");
      // Gives the background metrics, audit and notification writers time to run before the files
      // are read.
      Thread.sleep(500);

      List<String> environments = Files.readAllLines(a.dataFolder.resolve("logs/devops-infrastructure-audit.csv"));
      assertTrue(environments.get(0).startsWith("Timestamp,Event,ID,Name,URL"));
      // The regex allows other events in between but requires CREATED, then DISABLED, then
      // DELETED, in that order.
      assertTrue(events(environments).matches("CREATED .*DISABLED .*DELETED"));
      assertTrue(events(Files.readAllLines(a.dataFolder.resolve("logs/devops-infrastructure-request-audit.csv"))).startsWith("SENT APPROVED"));
      List<String> metrics = Files.readAllLines(a.dataFolder.resolve("logs/devops-infrastructure-data-metrics.csv"));
      assertTrue(metrics.size() > 2 && metrics.get(0).startsWith("Timestamp,Number of Enabled Environments"));

      assertEquals("CONNECTED_ENV_REQUEST_RECEIVED [admin.b] CONNECTED_ENV_REQUEST_RECEIVED [ops.b] "
          + "CONNECTED_ENV_ENVIRONMENT_REMOVED [admin.b] CONNECTED_ENV_ENVIRONMENT_REMOVED [ops.b]", notifications(b.dataFolder));
      assertEquals("CONNECTED_ENV_REQUEST_APPROVED [admin.a,ops.a]", notifications(a.dataFolder));
    }
  }

  /**
   * Starts on an existing data folder with the given bootstrap.clear and bootstrap.urls values and
   * returns the environment count.
   */
  private static int environmentsAfterStart(String data, String clear, String urls) throws Exception {
    try (EnvironmentProcess a = new EnvironmentProcess("environment-a.properties",
        "dataFolder", data, "bootstrap.clear", clear, "bootstrap.urls", urls)) {
      return a.call("connectedenvironments_getEnvironments()").getAsJsonArray().size();
    }
  }

  /** The second column (event or status) of each row after the header. */
  private static String events(List<String> rows) {
    // Splits each row on every comma, so a first field that contains a comma would shift the
    // columns. Example: "t,CREATED,1,b,u" gives "CREATED".
    return rows.stream().skip(1).map(r -> r.split(",")[1]).collect(Collectors.joining(" "));
  }

  private static String notifications(Path dataFolder) throws Exception {
    // Each line of notifications.log is parsed as one JSON object. The recipients array is printed
    // with its quotes removed, so ["admin.b"] becomes [admin.b].
    return Files.readAllLines(dataFolder.resolve("notifications.log")).stream().map(l -> JsonParser.parseString(l).getAsJsonObject())
        .map(n -> n.get("type").getAsString() + " " + n.get("recipients").toString().replace("\"", ""))
        .collect(Collectors.joining(" "));
  }
}
