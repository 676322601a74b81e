/*
 * Starts A alone and checks its two channels: a GET on the public-key endpoint yields a readable
 * key, and a typed command comes back as JSON.
 */
package com.torneno.connectedenvironments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LauncherTest {

  private static EnvironmentProcess a;

  @BeforeAll
  static void start() throws Exception {
    a = new EnvironmentProcess("environment-a.properties");
  }

  @AfterAll
  static void stop() {
    a.close();
  }

  @Test
  void servesItsPublicKey() throws Exception {
    try (InputStream body = new URL(a.baseUri() + "/devops-infrastructure/public-key").openStream()) {
      assertTrue(KeyUtils.readPublicKey(body).isPresent());
    }
  }

  @Test
  void evaluatesTypedCommands() throws Exception {
    // formatUrl drops the /suite path. toString prints JSON text, so the expected string includes
    // its quotes.
    assertEquals("\"https://host\"", a.call("connectedenvironments_formatUrl(\"https://host/suite\")").toString());
  }
}
