/*
 * Manages one established connection in order: disable and enable, direct deployment, test-only
 * commands, deletion. Only A starts with the internal-testing toggle, so order 3 can show the test
 * commands refused on B and run on A. Deletion removes the connection the earlier tests use, so it
 * runs last. B is addressed on A by the literal id 1.
 */
package com.torneno.connectedenvironments;

import static com.torneno.connectedenvironments.ConnectingTest.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonObject;

/** Managing the connection of two connected environments. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagingTest extends ConnectedPair {


  @BeforeAll
  static void start() throws Exception {
    connect("toggle.internalTestingApplication", "true");
  }


  @Test
  @Order(1)
  void disablingAndEnablingReachTheOtherSide() throws Exception {
    // Disabling on A records DISABLED locally, clears remoteEnabled on B and leaves B a DISABLED
    // notice among its established-connection requests. Repeating the same disable reports updated
    // false.
    assertTrue(object(a, "connectedEnvironments.updateEnvironmentStatus(1, false, null)").get("updated").getAsBoolean());
    assertEquals("DISABLED", environment(a).get("lastActionType").getAsString());
    assertFalse(environment(b).get("remoteEnabled").getAsBoolean());
    JsonObject notification = b.call("connectedenvironments_getConnectionRequests()").getAsJsonObject()
        .getAsJsonArray("establishedConnectionRequests").get(0).getAsJsonObject();
    assertEquals("DISABLED", notification.get("status").getAsString());
    assertFalse(object(a, "connectedEnvironments.updateEnvironmentStatus(1, false, null)").get("updated").getAsBoolean());

    // Re-enabling sets B's remoteEnabled again. The unknown id 99 fails whether the connection
    // flag or the deployment flag is given.
    assertTrue(object(a, "connectedEnvironments.updateEnvironmentStatus(1, true, null)").get("updated").getAsBoolean());
    assertTrue(environment(b).get("remoteEnabled").getAsBoolean());
    assertFalse(object(a, "connectedEnvironments.updateEnvironmentStatus(99, false, null)").get("success").getAsBoolean());
    assertFalse(object(a, "connectedEnvironments.updateEnvironmentStatus(99, null, true)").get("success").getAsBoolean());
  }

  @Test
  @Order(2)
  void directDeploymentTurnsOnAloneAndOffWithTheConnection() throws Exception {
    // With the connection flag null and the deployment flag true, only direct deployment is
    // switched on: the last action becomes DEPLOYMENT_ENABLED and the connection stays enabled.
    object(a, "connectedEnvironments.updateEnvironmentStatus(1, null, true)");
    JsonObject deploying = environment(a);
    assertEquals("DEPLOYMENT_ENABLED", deploying.get("lastActionType").getAsString());
    assertTrue(deploying.get("enabled").getAsBoolean() && deploying.get("canSendDirectDeployment").getAsBoolean());

    // Disabling the connection turns direct deployment off as well.
    object(a, "connectedEnvironments.updateEnvironmentStatus(1, false, null)");
    assertFalse(environment(a).get("canSendDirectDeployment").getAsBoolean());
  }

  @Test
  @Order(3)
  void testReactionsRunOnlyBehindTheTestingToggle() throws Exception {
    // Without the toggle, B answers both test commands with an error object instead of running
    // them.
    assertTrue(object(b, "connectedEnvironments.test.updateRemoteUrl(1, \"http://moved/suite\")").has("error"));
    assertTrue(object(b, "connectedEnvironments.test.populateTestData([])").has("error"));

    assertTrue(a.call("connectedEnvironments.test.updateRemoteUrl(1, \"http://moved/suite\")").getAsBoolean());
    assertEquals("http://moved/suite", environment(a).get("url").getAsString());
    // Restores B's real URL so the deletion in order 4 can reach B.
    a.call("connectedEnvironments.test.updateRemoteUrl(1, \"http://127.0.0.2:8082/suite\")");
  }

  @Test
  @Order(4)
  void deletingReachesTheOtherSide() throws Exception {
    // Deletion removes the environment on both sides and leaves B a DELETED notice; deleting id 1
    // again fails.
    assertTrue(object(a, "connectedEnvironments.deleteEnvironment(1)").get("success").getAsBoolean());
    assertEquals(0, a.call("connectedenvironments_getEnvironments()").getAsJsonArray().size());
    assertEquals(0, b.call("connectedenvironments_getEnvironments()").getAsJsonArray().size());
    JsonObject notification = b.call("connectedenvironments_getConnectionRequests()").getAsJsonObject()
        .getAsJsonArray("establishedConnectionRequests").get(0).getAsJsonObject();
    assertEquals("DELETED", notification.get("status").getAsString());
    assertFalse(object(a, "connectedEnvironments.deleteEnvironment(1)").get("success").getAsBoolean());
  }

  private static JsonObject environment(EnvironmentProcess env) throws Exception {
    // get(0) is the other side, the only environment each process knows here.
    return env.call("connectedenvironments_getEnvironments()").getAsJsonArray().get(0).getAsJsonObject();
  }
}
