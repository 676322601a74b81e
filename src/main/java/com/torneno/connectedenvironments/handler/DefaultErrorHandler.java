/*
 * Fallback handler that only sends an HTTP error with the code given at construction. It has no
 * base path and no capabilities, and it reports itself enabled, so findHandler can return it as
 * is. For 404 and 403 it also labels the error header, unless earlier processing has already set
 * one.
 */
package com.torneno.connectedenvironments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServlet;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureHandlerAuditLogger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the supplied error code (e.g. 404). If that error code is 403, set the {@code error} header to
 * FEATURE_DISABLED. If that error code is 404, set the {@code error} header to FEATURE_NOT_FOUND.
 */
public class DefaultErrorHandler implements ConnectedEnvironmentsHandler {

  private final int returnCode;
  public DefaultErrorHandler(int returnCode) {
    // The registry creates instances with 404, 403 and 401.
    this.returnCode = returnCode;
  }

  @Override
  public String getBasePath() {
    return null;
  }

  @Override
  public boolean isEnabled() {
    // Always enabled, so findHandler's isEnabled check returns DEFAULT_HANDLER itself rather than
    // replacing it.
    return true;
  }

  @Override
  public String[] getCapabilities() {
    return new String[0];
  }

  @Override
  public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) throws IOException {
    // An error header that is already present is kept. Codes other than 404 and 403, such as 401,
    // never set one here.
    if(response.getHeader(ConnectedEnvironmentsServlet.ERROR_HEADER) == null) {
      if (returnCode == HttpServletResponse.SC_NOT_FOUND) {
        response.setHeader(ConnectedEnvironmentsServlet.ERROR_HEADER, DevOpsInfrastructureHandlerAuditLogger.FEATURE_NOT_FOUND_MESSAGE);
      } else if (returnCode == HttpServletResponse.SC_FORBIDDEN) {
        response.setHeader(ConnectedEnvironmentsServlet.ERROR_HEADER, DevOpsInfrastructureHandlerAuditLogger.FEATURE_DISABLED_MESSAGE);
      }
    }
    response.sendError(returnCode);
  }
}
