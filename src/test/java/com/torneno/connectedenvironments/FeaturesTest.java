/*
 * Uses a connected pair to exercise what A can do with B over the connection, addressing B by the
 * literal id 1. The tests build on each other. Order 5 stops B, checks the failed ping, then
 * restarts B on its old data folder under a new site name. Order 6 disables the connection at the
 * end, so later tests would meet a disabled B. post sends bare HTTP requests to B to check that
 * calls without a valid token are refused.
 */
package com.torneno.connectedenvironments;

import static com.torneno.connectedenvironments.ConnectingTest.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** A calls B's features over the connection. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FeaturesTest extends ConnectedPair {


  @BeforeAll
  static void start() throws Exception {
    connect();
  }


  @Test
  @Order(1)
  void listsWhatTheOtherSideServes() throws Exception {
    // Feature names and capabilities come from B. The capabilities of request are compared as an
    // exact, ordered JSON array.
    JsonArray features = a.call("connectedenvironments_getEnabledFeatures(1)").getAsJsonArray();
    assertTrue(features.contains(new JsonPrimitive("ping")) && features.contains(new JsonPrimitive("request/approve")));
    assertEquals("[\"request\",\"approve\",\"deny\"]", a.call("connectedenvironments_getFeatureCapabilities(1, \"request\")").toString());
    assertTrue(a.call("connectedenvironments_isFeatureEnabledOnEnvironment(1, \"ping\")").getAsBoolean());
    assertFalse(a.call("connectedenvironments_isFeatureEnabledOnEnvironment(1, \"nothing\")").getAsBoolean());
    // With one connected environment, the unfiltered and ping-filtered lists each hold B, while an
    // unknown feature filters it out.
    assertEquals(1, a.call("connectedenvironments_getEnabledEnvironments()").getAsJsonArray().size());
    assertEquals(1, a.call("connectedenvironments_getEnabledEnvironments(\"ping\")").getAsJsonArray().size());
    assertEquals(0, a.call("connectedenvironments_getEnabledEnvironments(\"nothing\")").getAsJsonArray().size());
  }

  @Test
  @Order(2)
  void testHandlerGivesTheServletsStatuses() throws Exception {
    // testHandler passes back the HTTP status each feature call gets from B instead of failing. An
    // unknown feature also sets isError, which ping does not.
    JsonObject ping = object(a, "connectedenvironments_testHandler(1, \"ping\")");
    assertFalse(ping.get("isError").getAsBoolean());
    assertEquals(200, ping.get("statusCode").getAsInt());
    assertEquals(404, object(a, "connectedenvironments_testHandler(1, \"exception\")").get("statusCode").getAsInt());
    assertEquals(403, object(a, "connectedenvironments_testHandler(1, \"disabled\")").get("statusCode").getAsInt());
    JsonObject unknown = object(a, "connectedenvironments_testHandler(1, \"nothing\")");
    assertTrue(unknown.get("isError").getAsBoolean());
    assertEquals(404, unknown.get("statusCode").getAsInt());
  }

  @Test
  @Order(3)
  void requestsWithoutAValidTokenAreRefused() throws Exception {
    // With no Authorization header B answers 401. A malformed bearer token is only required not to
    // succeed, so its exact status is not pinned.
    assertEquals(401, post(b.baseUri() + "/devops-infrastructure/ping", null));
    assertNotEquals(200, post(b.baseUri() + "/devops-infrastructure/ping", "Bearer not.a.token"));
  }

  @Test
  @Order(4)
  void featureCallsAreAuditedOnBothSides() throws Exception {
    a.call("connectedenvironments_ping(1)");
    // Each side writes audit rows to a CSV under logs/ in its data folder. The files are read
    // right after the ping returns, so the rows must already be written: OUTGOING BEFORE and AFTER
    // on A, INCOMING AFTER on B.
    List<String> outgoing = Files.readAllLines(a.dataFolder.resolve("logs/devops-infrastructure-handler-audit.csv"));
    assertTrue(outgoing.stream().anyMatch(l -> l.contains("OUTGOING,BEFORE,1,Environment B")));
    assertTrue(outgoing.stream().anyMatch(l -> l.contains("OUTGOING,AFTER,1,Environment B")));
    List<String> incoming = Files.readAllLines(b.dataFolder.resolve("logs/devops-infrastructure-handler-audit.csv"));
    assertTrue(incoming.stream().anyMatch(l -> l.contains("INCOMING,AFTER,1,Environment A")));
  }

  @Test
  @Order(5)
  void responseTokenSynchronizesTheOtherSidesName() throws Exception {
    b.close();
    // While B is down, the bulk ping reports FAILED for id 1.
    assertEquals("{\"1\":\"FAILED\"}", a.call("connectedenvironments_pingEnvironments()").toString());
    // The override points the new B at the old data folder, so it starts from what the first B
    // stored, with a new siteName. A picks up the name after one successful ping, and
    // ConnectedPair.stop closes this new process.
    b = new EnvironmentProcess("environment-b.properties", "dataFolder", b.settings.getProperty("dataFolder"), "siteName", "Renamed B");
    assertTrue(a.call("connectedenvironments_ping(1)").getAsBoolean());
    assertEquals("Renamed B", a.call("connectedenvironments_getEnvironments()").getAsJsonArray()
        .get(0).getAsJsonObject().get("name").getAsString());
  }

  @Test
  @Order(6)
  void pingFollowsTheConnectionState() throws Exception {
    assertTrue(a.call("connectedenvironments_isEnvironmentEnabled(1)").getAsBoolean());
    assertEquals("{\"1\":\"SUCCESS_ENABLED\"}", a.call("connectedenvironments_pingEnvironments()").toString());
    // Disabling B on A makes the direct ping return false and moves the bulk result from
    // SUCCESS_ENABLED to CONNECTED_DISABLED.
    a.call("connectedEnvironments.updateEnvironmentStatus(1, false, null)");
    assertFalse(a.call("connectedenvironments_ping(1)").getAsBoolean());
    assertFalse(a.call("connectedenvironments_isEnvironmentEnabled(1)").getAsBoolean());
    assertEquals("{\"1\":\"CONNECTED_DISABLED\"}", a.call("connectedenvironments_pingEnvironments()").toString());
  }

  /**
   * Returns only the status code; a connection failure is thrown instead. A null authorization
   * sends no header at all.
   */
  private static int post(String url, String authorization) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("POST");
    if (authorization != null) {
      connection.setRequestProperty("Authorization", authorization);
    }
    return connection.getResponseCode();
  }
}
