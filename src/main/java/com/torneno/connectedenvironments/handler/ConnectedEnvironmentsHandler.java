package com.torneno.connectedenvironments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each {@link ConnectedEnvironmentsHandler} represents a single operation from a remote environment.
 */
public interface ConnectedEnvironmentsHandler {

  /**
   * @return the base path of the handler. The base path must be unique for the set of handlers managed by the
   * {@link ConnectedEnvironmentsHandlerRegistry}.
   */
  public String getBasePath();

  /**
   * Indicates whether the handler is currently handling requests. If not, an error is returned.
   */
  public boolean isEnabled();

  /**
   * Returns a list of capabilities for this handler. Examples of capabilities would be 'request', 'approve', 'deny'
   * for the request handler.
   */
  public String[] getCapabilities();

  /**
   * Handles the HttpServletRequest, making use of the ConnectedEnvironmentAuthenticationContext if necessary.
   */
  public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) throws IOException;

}
