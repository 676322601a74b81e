/*
 * Receiving side of a ping: a handler registered under the "ping" base path that is always
 * enabled. It answers every request with status 200 and no body, which is the status
 * ConnectedEnvironmentsPingFunction checks for.
 */
package com.torneno.connectedenvironments.ping;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A connected environments handler that answers ping requests with status 200.
 *
 */
public class ConnectedEnvironmentsPingHandler implements ConnectedEnvironmentsHandler {

    /**
     * Shared by this handler and ConnectedEnvironmentsPingFunction as both the base path and the
     * capability name.
     */
    public static final String PING = "ping";

    @Override
    public String getBasePath() {
        return PING;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String[] getCapabilities() {
        return new String[] { PING };
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) {
        response.setStatus(HttpServletResponse.SC_OK);
    }

}
