/*
 * Handler under the base path "exception" that always fails: it reports itself enabled and has no
 * capabilities, and every request routed to it throws an IOException, which lets the handler-error
 * path of the caller be exercised.
 */
package com.torneno.connectedenvironments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectedEnvironmentsExceptionHandler implements ConnectedEnvironmentsHandler {

    public static final String PATH_OP = "exception";

    @Override
    public String getBasePath() {
        return PATH_OP;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String[] getCapabilities() {
        // With no capabilities, the registry lists this handler only as "exception".
        return new String[] { };
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) throws IOException {
        // Thrown on every call, before anything is written to the response.
        throw new IOException("This is a test endpoint");
    }


}
