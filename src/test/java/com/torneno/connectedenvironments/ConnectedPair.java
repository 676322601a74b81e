/*
 * Shared fixture for tests that need two connected environments. connect starts A, with optional
 * overrides, and B; A requests a connection to B's base URI, B approves its first incoming
 * request, and the id under which A lists B is stored in idOfB. Subclasses share the static
 * fields, and both processes are closed after all of a class's tests.
 */
package com.torneno.connectedenvironments;

import org.junit.jupiter.api.AfterAll;

/** Starts A and B from their settings files and connects them: A requests, B approves. */
abstract class ConnectedPair {

  static EnvironmentProcess a;
  static EnvironmentProcess b;
  /** B's id on A. */
  static String idOfB;

  static void connect(String... overridesOfA) throws Exception {
    a = new EnvironmentProcess("environment-a.properties", overridesOfA);
    b = new EnvironmentProcess("environment-b.properties");
    a.call("connectedEnvironments.request(\"" + b.baseUri() + "\")");
    String request = b.call("connectedenvironments_getConnectionRequests()").getAsJsonObject()
        .getAsJsonArray("incomingRequests").get(0).getAsJsonObject().get("id").toString();
    b.call("connectedEnvironments.updateRequestStatus(" + request + ", \"APPROVED\")");
    // Only the first environment on A is read; with fresh data folders it is B.
    idOfB = a.call("connectedenvironments_getEnvironments()").getAsJsonArray().get(0).getAsJsonObject().get("id").toString();
  }

  @AfterAll
  static void stop() {
    a.close();
    b.close();
  }
}
