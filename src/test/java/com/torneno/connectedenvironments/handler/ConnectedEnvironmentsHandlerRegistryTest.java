/*
 * Tests the handler registry. Its constructor refuses two handlers with the same base path and a
 * base path holding a slash, and findHandler falls back to the shared default and disabled
 * handlers. The last test serves FeatureRegistryHandler from an embedded Jetty server with a fixed
 * caller context from B, and checks that the answer is sent as JSON.
 */
package com.torneno.connectedenvironments.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.security.KeyPair;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.KeyUtils;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status;
import com.torneno.connectedenvironments.ping.ConnectedEnvironmentsPingHandler;
import com.torneno.connectedenvironments.service.JwtUtils;
import com.torneno.securetoken.Token;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.DuplicateNameException;
import com.torneno.type.cdt.ConnectedEnvironmentDto;

class ConnectedEnvironmentsHandlerRegistryTest {

  @Test
  void refusesDuplicateAndIllegalPaths() {
    // Two instances of the same handler class give the same base path twice, which the constructor
    // rejects.
    assertThrows(DuplicateNameException.class, () -> new ConnectedEnvironmentsHandlerRegistry(
        List.of(new ConnectedEnvironmentsPingHandler(), new ConnectedEnvironmentsPingHandler()), null));
    // A base path with a slash, here "a/b", is refused as an illegal argument.
    assertThrows(IllegalArgumentException.class, () -> new ConnectedEnvironmentsHandlerRegistry(
        List.of(new ConnectedEnvironmentsExceptionHandler() {
          @Override
          public String getBasePath() {
            return "a/b";
          }
        }), null));
  }

  @Test
  void unknownPathsGet404AndDisabledHandlers403() throws Exception {
    ConnectedEnvironmentsHandlerRegistry registry = new ConnectedEnvironmentsHandlerRegistry(
        List.of(new ConnectedEnvironmentsTestDisabledHandler()), null);
    // A path no handler owns gets the shared DEFAULT_HANDLER instance itself, checked by identity,
    // not a fresh handler.
    assertSame(ConnectedEnvironmentsHandlerRegistry.DEFAULT_HANDLER, registry.findHandler("nothing"));
    assertSame(ConnectedEnvironmentsHandlerRegistry.DISABLED_HANDLER, registry.findHandler("disabled"));
  }

  @Test
  void featureListGoesOutAsJson() throws Exception {
    ConfigurationFactory.load("stubs/environment-a.properties");
    KeyPair keys = KeyUtils.generateKeyPair();
    // As JwtUtilsTest shows, the first URL becomes the token's audience and the second its issuer,
    // so this token is issued by B for A and signed with the fresh keys.
    String jwt = JwtUtils.buildResponseJwt("http://127.0.0.1:8081/suite", "http://127.0.0.2:8082/suite", "B", keys, Status.APPROVED);
    ConnectedEnvironmentAuthenticationContext fromB = new ConnectedEnvironmentAuthenticationContext(
        new ConnectedEnvironmentDto(null), jwt, Token.decoder().withToken(jwt).decode(), "127.0.0.2");
    // The proxy returns true from every method, so each check the registry or handler makes on the
    // service comes out enabled.
    ConnectedEnvironmentsService enabled = (ConnectedEnvironmentsService) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ConnectedEnvironmentsService.class}, (proxy, method, args) -> true);
    FeatureRegistryHandler handler = new FeatureRegistryHandler(new ConnectedEnvironmentsHandlerRegistry(List.of(), enabled), enabled);
    ServletContextHandler servlets = new ServletContextHandler();
    servlets.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handler.handleRequest(request, response, fromB);
      }
    }), "/*");
    // Port 0 lets Jetty pick a free port, and getURI then gives the address actually bound.
    Server server = new Server(0);
    server.setHandler(servlets);
    server.start();
    try {
      HttpURLConnection connection = (HttpURLConnection) server.getURI().toURL().openConnection();
      assertEquals("application/json", connection.getContentType());
    } finally {
      // The server is stopped in finally so that a failed assertion still frees the port.
      server.stop();
    }
  }
}
