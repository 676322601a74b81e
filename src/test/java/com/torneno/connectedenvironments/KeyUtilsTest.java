/*
 * Checks that KeyUtils.readPublicKey reads back exactly the key PublicKeyHandler writes, and
 * yields an empty Optional for an HTML page. The admin service and the servlet response are
 * dynamic proxies. The service answers every call with the generated public key, and the response
 * answers with a PrintWriter over body, so the handler's output can be read back as text.
 */
package com.torneno.connectedenvironments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.torneno.connectedenvironments.handler.PublicKeyHandler;
import com.torneno.suite.cfg.ConfigurationFactory;

class KeyUtilsTest {

  @Test
  void readsTheKeyThePublicKeyHandlerWritesAndNothingElse() throws Exception {
    ConfigurationFactory.load("stubs/environment-a.properties");
    KeyPair keys = KeyUtils.generateKeyPair();
    ConnectedEnvironmentsAdminService service = proxy(ConnectedEnvironmentsAdminService.class, keys.getPublic());
    StringWriter body = new StringWriter();
    HttpServletResponse response = proxy(HttpServletResponse.class, new PrintWriter(body));

    // Request and the third argument are null, so the handler must not touch them on this path.
    new PublicKeyHandler(service).handleRequest(null, response, null);

    assertEquals(keys.getPublic(), KeyUtils.readPublicKey(stream(body.toString())).get());
    // Text that holds no key gives an empty Optional rather than an exception.
    assertFalse(KeyUtils.readPublicKey(stream("<html>Not found</html>")).isPresent());
  }

  private static ByteArrayInputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /** An instance of the interface whose every method answers the given value. */
  static <T> T proxy(Class<T> type, Object answer) {
    // Each method returns the same object whatever it is asked. A method whose return type does
    // not fit that object throws ClassCastException when called, so the proxy only works while the
    // handler calls methods that expect the key or the writer.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answer));
  }
}
