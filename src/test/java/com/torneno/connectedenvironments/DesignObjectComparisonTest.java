package com.torneno.connectedenvironments;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/** Job 23: A asks B to compare a design object A exports (design objects from the settings files). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesignObjectComparisonTest {

  private static final String SITE = "{urn:torneno:designobjects}Site";
  private static final String PORTAL = "{urn:torneno:designobjects}Portal";
  private static EnvironmentProcess a;
  private static EnvironmentProcess b;
  private static String idOfB;

  @BeforeAll
  static void connect() throws Exception {
    a = new EnvironmentProcess("environment-a.properties");
    b = new EnvironmentProcess("environment-b.properties");
    a.call("connectedEnvironments.request(\"http://127.0.0.2:8082\")");
    JsonArray incoming = b.call("connectedenvironments_getConnectionRequests()").getAsJsonObject().getAsJsonArray("incomingRequests");
    b.call("connectedEnvironments.updateRequestStatus(" + incoming.get(0).getAsJsonObject().get("id") + ", \"APPROVED\")");
    idOfB = a.call("connectedenvironments_getEnvironments()").getAsJsonArray().get(0).getAsJsonObject().get("id").toString();
  }

  @AfterAll
  static void stop() {
    a.close();
    b.close();
  }

  @Test
  @Order(1)
  void bComparesEachObjectWithItsOwnCopy() throws Exception {
    assertEquals("same", status(PORTAL, "11111111-1111-4111-8111-111111111111").getAsString());
    assertEquals("different", status(SITE, "22222222-2222-4222-8222-222222222222").getAsString());
    assertEquals("missing", status(SITE, "33333333-3333-4333-8333-333333333333").getAsString());
  }

  @Test
  @Order(2)
  void badInputAndDisabledEnvironmentGiveTheFunctionsErrors() throws Exception {
    assertError("Unable to find RDO definition for type {urn:torneno:designobjects}Nothing",
        "{urn:torneno:designobjects}Nothing", "11111111-1111-4111-8111-111111111111");
    assertError("Unable to convert not-a-uuid into UUID", SITE, "not-a-uuid");
    assertError("Unable to retrieve design object contents for UUID 44444444-4444-4444-8444-444444444444 and type " + SITE,
        SITE, "44444444-4444-4444-8444-444444444444");
    a.call("connectedEnvironments.updateEnvironmentStatus(" + idOfB + ", false, false)");
    assertError("Unable to retrieve design object contents for UUID 11111111-1111-4111-8111-111111111111 and type " + PORTAL,
        PORTAL, "11111111-1111-4111-8111-111111111111");
  }

  private static void assertError(String message, String type, String uuid) throws Exception {
    assertEquals("ScriptException: " + message, status(type, uuid).getAsJsonObject().get("error").getAsString());
  }

  private static JsonElement status(String type, String uuid) throws Exception {
    return a.call("connectedenvironments_calculateRdoIxStatus(\"" + type + "\", \"" + uuid + "\", " + idOfB + ")");
  }
}
