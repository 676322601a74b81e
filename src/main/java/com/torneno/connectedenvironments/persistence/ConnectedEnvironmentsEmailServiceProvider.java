/*
 * Holder that bundles the user, user-profile and portal notification services so they can be
 * passed around as one object. Each service is fixed at construction and returned unchanged by its
 * getter.
 */
package com.torneno.connectedenvironments.persistence;

import com.torneno.ag.ExtendedUserService;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.portal.PortalNotificationService;

/**
 * Holds no logic of its own; callers reach each of the three services through its getter.
 */
public class ConnectedEnvironmentsEmailServiceProvider {

    private final ExtendedUserService extendedUserService;
    private final UserProfileService userProfileService;
    private final PortalNotificationService portalNotificationService;

    public ConnectedEnvironmentsEmailServiceProvider(ExtendedUserService extendedUserService,
            UserProfileService userProfileService,
            PortalNotificationService portalNotificationService) {
        this.extendedUserService = extendedUserService;
        this.userProfileService = userProfileService;
        this.portalNotificationService = portalNotificationService;
    }

    public ExtendedUserService getExtendedUserService() {
        return extendedUserService;
    }

    public UserProfileService getUserProfileService() {
        return userProfileService;
    }

    public PortalNotificationService getPortalNotificationService() {
        return portalNotificationService;
    }
}
