/*
 * Handler under the base path "disabled" that reports itself disabled. Because of that, the
 * registry's findHandler returns the 403 DISABLED_HANDLER in its place, and its path never appears
 * in the enabled listings; its own handleRequest only throws.
 */
package com.torneno.connectedenvironments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectedEnvironmentsTestDisabledHandler implements ConnectedEnvironmentsHandler {

    public static final String PATH_OP = "disabled";

    @Override
    public String getBasePath() {
        return PATH_OP;
    }

    @Override
    public boolean isEnabled() {
        // Constant false; this is what makes findHandler substitute DISABLED_HANDLER.
        return false;
    }

    @Override
    public String[] getCapabilities() {
        return new String[] { };
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) throws IOException {
        throw new IOException("This endpoint is disabled");
    }


}
