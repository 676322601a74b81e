/*
 * Connects A and B through ConnectedPair, then has A ask for the comparison status of a design
 * object against B, addressed by idOfB. The first test expects same, different and missing for
 * three UUIDs whose objects come from the settings files. The second expects the functions' error
 * texts for an unknown type, a malformed UUID and an unknown UUID, and finally for a known object
 * after A disables B. That last step changes the connection, so it has to run after the
 * comparisons.
 */
package com.torneno.connectedenvironments;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonElement;

/** A asks B to compare a design object A exports (design objects from the settings files). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesignObjectComparisonTest extends ConnectedPair {

  /**
   * Types are written as {namespace}localName.
   */
  private static final String SITE = "{urn:torneno:designobjects}Site";
  private static final String PORTAL = "{urn:torneno:designobjects}Portal";

  @BeforeAll
  static void start() throws Exception {
    connect();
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
    // With both flags false, even the PORTAL object that compared as same in order 1 now fails to
    // be retrieved, so comparison needs the connection enabled.
    a.call("connectedEnvironments.updateEnvironmentStatus(" + idOfB + ", false, false)");
    assertError("Unable to retrieve design object contents for UUID 11111111-1111-4111-8111-111111111111 and type " + PORTAL,
        PORTAL, "11111111-1111-4111-8111-111111111111");
  }

  private static void assertError(String message, String type, String uuid) throws Exception {
    // Errors come back as a JSON object whose error field holds the ScriptException text.
    assertEquals("ScriptException: " + message, status(type, uuid).getAsJsonObject().get("error").getAsString());
  }

  private static JsonElement status(String type, String uuid) throws Exception {
    // type and uuid go between quotes; idOfB goes in as the JSON text A printed.
    return a.call("connectedenvironments_calculateRdoIxStatus(\"" + type + "\", \"" + uuid + "\", " + idOfB + ")");
  }
}
