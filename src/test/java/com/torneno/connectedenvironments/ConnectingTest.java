/*
 * Walks two freshly started environments through the connection-request lifecycle in a fixed
 * order: sending, listing, URL validation, denial and withdrawal, updates after the other side
 * dismissed its copy, approval, dismissal, timeouts, sorting and established-connection listing.
 * Each test depends on the requests and connections the earlier ones left on A and B, so the
 * @Order values must keep their sequence. Expected messages are read from the resource bundle used
 * by the request reaction function, so wording changes there don't break the assertions. The
 * helpers at the end type commands into the launcher processes and return the JSON they print.
 */
package com.torneno.connectedenvironments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torneno.connectedenvironments.request.ConnectEnvironmentsRequestReactionFunction;

/** A and B connect through typed commands, one step after another. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectingTest {

  private static final ResourceBundle TEXT =
      ResourceBundle.getBundle(ConnectEnvironmentsRequestReactionFunction.BUNDLE_PATH);
  private static final String B_URL = "http://127.0.0.2:8082/suite";
  private static EnvironmentProcess a;
  private static EnvironmentProcess b;

  @BeforeAll
  static void start() throws Exception {
    // Only A gets the internal-testing toggle, which the populateTestData commands from order 8
    // onward use; B runs with its file's settings alone.
    a = new EnvironmentProcess("environment-a.properties", "toggle.internalTestingApplication", "true");
    b = new EnvironmentProcess("environment-b.properties");
  }

  @AfterAll
  static void stop() {
    a.close();
    b.close();
  }

  @Test
  @Order(1)
  void requestReachesTheOtherSideOnce() throws Exception {
    // The first request is accepted with 202. Repeating it while it is pending is reported as a
    // duplicate, not sent again.
    JsonObject sent = object(a, "connectedEnvironments.request(\"http://127.0.0.2:8082\")");
    assertEquals(202, sent.get("statusCode").getAsInt());
    assertTrue(sent.get("success").getAsBoolean());

    JsonObject duplicate = object(a, "connectedEnvironments.request(\"http://127.0.0.2:8082\")");
    assertFalse(duplicate.get("success").getAsBoolean());
    assertTrue(duplicate.get("isDuplicateRequestError").getAsBoolean());

    // An unresolvable host gives the unknownHost message, formatted with the URL after /suite was
    // added.
    JsonObject unknownHost = object(a, "connectedEnvironments.request(\"http://unknown.invalid\")");
    assertEquals(MessageFormat.format(TEXT.getString("connectionButton.url.error.unknownHost"), "http://unknown.invalid/suite"),
        unknownHost.get("errorMessage").getAsString());
    // A reachable path that is not an environment gives noValidKey, formatted with the URL as
    // typed.
    JsonObject notAnEnvironment = object(a, "connectedEnvironments.request(\"http://127.0.0.2:8082/nothing\")");
    assertEquals(MessageFormat.format(TEXT.getString("connectionButton.url.error.noValidKey"), "http://127.0.0.2:8082/nothing"),
        notAnEnvironment.get("errorMessage").getAsString());
    // Two more failing requests, where only the success flag is checked: another local address and
    // port, and an empty URL.
    assertFalse(object(a, "connectedEnvironments.request(\"http://127.0.0.3:8083\")").get("success").getAsBoolean());
    assertFalse(object(a, "connectedEnvironments.request(\"\")").get("success").getAsBoolean());
  }

  @Test
  @Order(2)
  void requestIsListedOutgoingOnAAndIncomingOnB() throws Exception {
    // request() takes the last entry of a group, so these checks look at the newest request on
    // each side.
    assertEquals(B_URL, request(a, "outgoingRequests").get("url").getAsString());
    JsonObject incoming = request(b, "incomingRequests");
    assertEquals(a.baseUri(), incoming.get("url").getAsString());
    assertEquals("RECEIVED", incoming.get("status").getAsString());
  }

  @Test
  @Order(3)
  void urlValidationGivesEachMessage() throws Exception {
    assertValidation(a, B_URL, "pendingOutgoingRequest");
    assertValidation(b, a.baseUri(), "pendingIncomingRequest");
    assertValidation(a, a.baseUri(), "currentEnvironment");
    assertValidation(a, "ftp://host/suite", "invalidSchema");
    assertValidation(a, "http://host/a b", "illegalCharacters");
    assertValidation(a, "http://host/" + "a".repeat(2000), "tooLong");
    assertTrue(object(a, "connectedenvironments_isUrlValid(\"http://127.0.0.9/suite\")").get("isValid").getAsBoolean());
  }

  @Test
  @Order(4)
  void denialAndWithdrawalReachTheOtherSide() throws Exception {
    // A denial made on B appears on A's outgoing copy, so status changes travel to the requester.
    assertEquals("SUCCESS", update(b, request(b, "incomingRequests"), "DENIED").get("errorCode").getAsString());
    assertEquals("DENIED", request(a, "outgoingRequests").get("status").getAsString());

    // A fresh request becomes the newest outgoing entry that request() picks. A withdraws it, and
    // B's incoming copy follows.
    object(a, "connectedEnvironments.request(\"http://127.0.0.2:8082\")");
    assertEquals("SUCCESS", update(a, request(a, "outgoingRequests"), "WITHDRAWN").get("errorCode").getAsString());
    assertEquals("WITHDRAWN", request(b, "incomingRequests").get("status").getAsString());
  }

  @Test
  @Order(5)
  void updateForARequestTheOtherSideNoLongerHasFails() throws Exception {
    object(a, "connectedEnvironments.request(\"http://127.0.0.2:8082\")");
    // Once B has deleted its copy, A's withdrawal comes back as 404 with error code DENIED.
    dismiss(b, request(b, "incomingRequests"));
    JsonObject withdrawn = update(a, request(a, "outgoingRequests"), "WITHDRAWN");
    assertEquals(404, withdrawn.get("statusCode").getAsInt());
    assertEquals("DENIED", withdrawn.get("errorCode").getAsString());

    object(a, "connectedEnvironments.request(\"http://127.0.0.2:8082\")");
    // Mirror case: once A has deleted its outgoing copy, B's approval is answered with WITHDRAWN.
    dismiss(a, request(a, "outgoingRequests"));
    assertEquals("WITHDRAWN", update(b, request(b, "incomingRequests"), "APPROVED").get("errorCode").getAsString());
  }

  @Test
  @Order(6)
  void approvalConnectsBothSides() throws Exception {
    dismiss(b, request(b, "incomingRequests"));
    object(a, "connectedEnvironments.request(\"http://127.0.0.2:8082\")");
    assertEquals("SUCCESS", update(b, request(b, "incomingRequests"), "APPROVED").get("errorCode").getAsString());

    // get(0) is B, the only environment A knows at this point. Both the local and the remote
    // enabled flags must be set.
    JsonObject bOnA = a.call("connectedenvironments_getEnvironments()").getAsJsonArray().get(0).getAsJsonObject();
    assertEquals("Environment B", bOnA.get("name").getAsString());
    assertTrue(bOnA.get("enabled").getAsBoolean() && bOnA.get("remoteEnabled").getAsBoolean());
    JsonObject aOnB = b.call("connectedenvironments_getEnvironments()").getAsJsonArray().get(0).getAsJsonObject();
    assertEquals("Environment A", aOnB.get("name").getAsString());
    assertEquals(0, b.call("connectedenvironments_getConnectionRequests()").getAsJsonObject()
        .getAsJsonArray("incomingRequests").size());
    // Once connected, B's URL is refused on A with establishedConnection instead of
    // pendingOutgoingRequest.
    assertValidation(a, B_URL, "establishedConnection");
  }

  @Test
  @Order(7)
  void dismissDeletesARequest() throws Exception {
    // Dismissing the newest outgoing request leaves A's outgoing list empty here; an id no request
    // has (999) fails.
    assertTrue(dismiss(a, request(a, "outgoingRequests")).get("success").getAsBoolean());
    assertEquals(0, a.call("connectedenvironments_getConnectionRequests()").getAsJsonObject()
        .getAsJsonArray("outgoingRequests").size());
    assertFalse(object(a, "connectedEnvironments.dismissRequestNotification(999)").get("success").getAsBoolean());
  }

  @Test
  @Order(8)
  void expiredRequestsTimeOut() throws Exception {
    // populateTestData inserts raw request rows. expired() gives each the fixed dates 1000 and
    // 2000, which this test treats as long past.
    a.call("connectedEnvironments.test.populateTestData([" + expired("OUTGOING", "SENT") + "," + expired("INCOMING", "RECEIVED") + "])");
    JsonObject outgoing = request(a, "outgoingRequests");
    // Updating an expired outgoing request fails with TIMED_OUT and also sets that request's
    // status to TIMED_OUT.
    JsonObject timedOut = update(a, outgoing, "WITHDRAWN");
    assertEquals("TIMED_OUT", timedOut.get("errorCode").getAsString());
    assertEquals("TIMED_OUT", request(a, "outgoingRequests").get("status").getAsString());

    // The sweep returns true and times out the expired incoming row. A second expired row is then
    // swept through the dotted command name, which must also return true.
    assertTrue(a.call("connectedenvironments_updateTimedOutRequests()").getAsBoolean());
    assertEquals("TIMED_OUT", request(a, "incomingRequests").get("status").getAsString());
    a.call("connectedEnvironments.test.populateTestData([" + expired("INCOMING", "RECEIVED") + "])");
    assertTrue(a.call("connectedenvironments.updateTimedOutRequests()").getAsBoolean());
    assertEquals("TIMED_OUT", request(a, "incomingRequests").get("status").getAsString());
  }

  @Test
  @Order(9)
  void environmentsSortEnabledFirstThenNewestAction() throws Exception {
    // The second list holds environment rows: "old" enabled at 1000, "off" disabled at 9000, "new"
    // enabled at 5000. getEnvironments(true) must give new, old, off, so enabled rows come first,
    // newest action first, and the disabled row is last despite its highest date.
    a.call("connectedEnvironments.test.populateTestData([], [" + environment("old", true, 1000) + ","
        + environment("off", false, 9000) + "," + environment("new", true, 5000) + "])");
    JsonArray sorted = a.call("connectedenvironments_getEnvironments(true)").getAsJsonArray();
    assertEquals("new", sorted.get(0).getAsJsonObject().get("name").getAsString());
    assertEquals("old", sorted.get(1).getAsJsonObject().get("name").getAsString());
    assertEquals("off", sorted.get(2).getAsJsonObject().get("name").getAsString());
  }

  @Test
  @Order(10)
  void requestsOfAnEstablishedConnectionAreListedAsEstablished() throws Exception {
    // A request row with status ENABLED is left out of outgoingRequests and listed under
    // establishedConnectionRequests.
    a.call("connectedEnvironments.test.populateTestData([" + expired("OUTGOING", "ENABLED") + "])");
    assertEquals(0, object(a, "connectedenvironments_getConnectionRequests()").getAsJsonArray("outgoingRequests").size());
    assertEquals("ENABLED", request(a, "establishedConnectionRequests").get("status").getAsString());
  }

  /**
   * Builds one request row as JSON text for populateTestData, always for B's /suite URL with dates
   * 1000 and 2000; only the direction and status vary.
   */
  private static String expired(String type, String status) {
    return "{\"name\":\"X\",\"url\":\"http://127.0.0.2:8082/suite\",\"nonce\":\"n\",\"requestType\":\"" + type
        + "\",\"status\":\"" + status + "\",\"initiatedDate\":1000,\"expirationDate\":2000}";
  }

  private static String environment(String name, boolean enabled, long lastActionDate) {
    return "{\"name\":\"" + name + "\",\"url\":\"http://" + name + "/suite\",\"enabled\":" + enabled
        + ",\"remoteEnabled\":true,\"lastActionType\":\"ENABLED\",\"createdDate\":1000,\"lastActionDate\":" + lastActionDate + "}";
  }

  /**
   * Expects env to refuse url with the bundle text stored under
   * connectionButton.url.validations.<message>.
   */
  private static void assertValidation(EnvironmentProcess env, String url, String message) throws Exception {
    JsonObject result = object(env, "connectedenvironments_isUrlValid(\"" + url + "\")");
    assertFalse(result.get("isValid").getAsBoolean());
    assertEquals(TEXT.getString("connectionButton.url.validations." + message), result.get("validationMessage").getAsString());
  }

  /** The newest request of that group. */
  private static JsonObject request(EnvironmentProcess env, String group) throws Exception {
    JsonArray requests = object(env, "connectedenvironments_getConnectionRequests()").getAsJsonArray(group);
    // Takes the last element; an empty group makes this get(-1), which throws
    // IndexOutOfBoundsException.
    return requests.get(requests.size() - 1).getAsJsonObject();
  }

  private static JsonObject update(EnvironmentProcess env, JsonObject request, String status) throws Exception {
    // The id element is inserted as its JSON text, so a numeric id goes in without quotes.
    return object(env, "connectedEnvironments.updateRequestStatus(" + request.get("id") + ", \"" + status + "\")");
  }

  private static JsonObject dismiss(EnvironmentProcess env, JsonObject request) throws Exception {
    return object(env, "connectedEnvironments.dismissRequestNotification(" + request.get("id") + ")");
  }

  /**
   * Shared with FeaturesTest and ManagingTest through a static import. getAsJsonObject throws
   * IllegalStateException when the printed result is not a JSON object.
   */
  static JsonObject object(EnvironmentProcess env, String command) throws Exception {
    return env.call(command).getAsJsonObject();
  }
}
