/*
 * Serves the "handlers" operation, which tells a connected remote environment which operations are
 * offered here. With no connected environment in the authentication context it answers 404.
 * Otherwise it checks, with admin rights, whether the environment named by the token's iss claim
 * is enabled. If so, it answers 200 with the registry's enabled paths and path/capability strings
 * as a JSON array; if not, it answers 204 with no body.
 */
package com.torneno.connectedenvironments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FeatureRegistryHandler implements ConnectedEnvironmentsHandler {

    public static final String HANDLER_NAME = "handlers";
    /**
     * A back-reference read at request time, so the listing reflects each handler's isEnabled
     * state at that moment.
     */
    private ConnectedEnvironmentsHandlerRegistry registry;
    private ConnectedEnvironmentsService connectedEnvironmentsService;

    public FeatureRegistryHandler(ConnectedEnvironmentsHandlerRegistry registry,
                                  ConnectedEnvironmentsService connectedEnvironmentsService) {
        this.registry = registry;
        this.connectedEnvironmentsService = connectedEnvironmentsService;
    }

    @Override
    public String getBasePath() {
        return HANDLER_NAME;
    }

    @Override
    public boolean isEnabled() {
      return true;
    }

    @Override
    public String[] getCapabilities() {
        // The capability equals the base path, so the registry lists this handler only as
        // "handlers".
        return new String[]{ HANDLER_NAME };
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) throws IOException {
      // Answers 404 with an empty body, without reading the token.
      if (authenticationContext.getConnectedEnvironment() == null) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      String issuer = authenticationContext.getToken().getStringClaim("iss");
      boolean isConnectionEnabled = SpringSecurityContextHelper.runAsAdmin(() -> connectedEnvironmentsService.isEnvironmentEnabled(issuer));
      if (isConnectionEnabled) {
        // Content type and status go first, because writing closes the writer and commits the
        // response.
        response.setContentType("application/json");
        response.setStatus(HttpServletResponse.SC_OK);
        writeEnabledFeaturesToResponse(response);
      } else {
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
      }

    }

    public void writeEnabledFeaturesToResponse(HttpServletResponse response) throws IOException {
        // Jackson writes the Set as a JSON array, for example
        // ["handlers","public-key","request","request/approve"]. A new ObjectMapper is created on
        // every call.
        new ObjectMapper().writeValue(response.getWriter(), registry.getEnabledHandlersAndCapabilities());
    }

}
