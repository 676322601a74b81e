/*
 * Gives callers facts about the local server and the signed-in user without touching static
 * configuration or security-context helpers themselves. Server URL and name come from suite
 * configuration and branding settings, and the username comes from the service context held by the
 * injected provider. Display name and client IP are read from the Spring Security authentication
 * bound to the current thread, so those two calls only work inside an authenticated request.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.security.auth.AuthenticationDetails;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.security.auth.AppianUserDetails;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;

/**
 * Class providing authentication information, hiding the static classes necessary to access that data from
 * callers.
 */
public class AuthenticationInfoProvider {
    private static final Logger LOG = Logger.getLogger(AuthenticationInfoProvider.class);

    private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;

    public AuthenticationInfoProvider(ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider) {
        this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
    }

    public String getLocalUrl() {
        // Configuration is looked up on every call, so a changed base URI is seen without
        // rebuilding this object.
        return ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getBaseUri();
    }

    public String getLocalName() {
        return connectedEnvironmentsServiceProvider.getCustomBrandingConfiguration().getSitename();
    }

    public String getUsername() {
        return connectedEnvironmentsServiceProvider.getServiceContextProvider().get().getName();
    }

    public String getUserDisplayName() {
        Authentication authentication = SpringSecurityContextHelper.getSpringSecurityContext().getAuthentication();
        AppianUserDetails userDetails = (AppianUserDetails) authentication.getPrincipal();
        // First and last name are joined by a single space, for example "Ana" and "Li" give "Ana
        // Li".
        return userDetails.getUserProfile().getFirstName() + " " + userDetails.getUserProfile().getLastName();
    }

    public String getIpAddress() {
        Authentication authentication = SpringSecurityContextHelper.getSpringSecurityContext().getAuthentication();
        AuthenticationDetails details = (AuthenticationDetails) authentication.getDetails();
        String ipAddress;
        // When the authentication carries no details, a warning is logged and the fixed text "N/A"
        // is returned instead of null.
        if (details != null) {
            ipAddress = details.getClientIpAddress();
        } else {
            LOG.warn("IP address is not available on the security context.");
            //The authentication details may be null
            ipAddress = "N/A";
        }
        return ipAddress;
    }
}
