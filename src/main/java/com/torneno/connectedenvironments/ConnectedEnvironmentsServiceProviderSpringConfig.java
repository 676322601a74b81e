/*
 * Spring configuration that builds two provider beans from services injected into its fields.
 * Spring fills the @Autowired fields before it calls the @Bean methods, so each method can pass
 * those fields straight into a constructor. Six of the fields feed
 * connectedEnvironmentsServiceProvider. The other three feed
 * connectedEnvironmentsEmailServiceProvider.
 */
package com.torneno.connectedenvironments;

import com.torneno.ag.ExtendedUserService;
import com.torneno.common.config.AppianPersistenceDaoProvider;
import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsEmailServiceProvider;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.security.ssl.CertificateService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.CustomBrandingConfiguration;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.portal.PortalNotificationService;
import com.torneno.type.ExtendedTypeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectedEnvironmentsServiceProviderSpringConfig {

  @Autowired
  private CertificateService certificateService;

  @Autowired
  private AppianPersistenceDaoProvider appianPersistenceDaoProvider;

  /**
   * Injected by type. If several CryptographerProvider beans exist, Spring falls back to matching
   * this field's name.
   */
  @Autowired
  private CryptographerProvider systemCryptographerProvider;

  @Autowired
  private ExtendedTypeService typeService;

  @Autowired
  private ServiceContextProvider serviceContextProvider;

  @Autowired
  private CustomBrandingConfiguration customBrandingConfiguration;

  @Autowired
  private ExtendedUserService extendedUserService;

  @Autowired
  private UserProfileService userProfileService;

  @Autowired
  private PortalNotificationService portalNotificationService;

  /**
   * Arguments are passed by position, so their order must match the
   * ConnectedEnvironmentsServiceProvider constructor. The bean is registered under the method's
   * name.
   */
  @Bean
  public ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider() {
    return new ConnectedEnvironmentsServiceProvider(
        appianPersistenceDaoProvider,
        certificateService,
        systemCryptographerProvider,
        serviceContextProvider,
        customBrandingConfiguration,
        typeService
    );
  }

  /**
   * Uses only the user, profile and notification services; none of the fields used by the other
   * bean are shared with it.
   */
  @Bean
  public ConnectedEnvironmentsEmailServiceProvider connectedEnvironmentsEmailServiceProvider() {
    return new ConnectedEnvironmentsEmailServiceProvider(
        extendedUserService,
        userProfileService,
        portalNotificationService
    );
  }

}
