// Stand-in for the platform's AppianSharedSpringConfig: the shared platform beans the module autowires.
package com.torneno.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.torneno.ag.ExtendedUserService;
import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.object.remote.ApiClientSupplier;
import com.torneno.object.remote.RdoComparisonStatusHandler;
import com.torneno.object.remote.RemoteDesignObjectDefinition;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.object.remote.capability.RemoteDesignObjectCapabilityService;
import com.torneno.rdo.client.invoker.ApiClient;
import com.torneno.security.ssl.CertificateService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.CustomBrandingConfiguration;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.portal.PortalNotificationService;
import com.torneno.tracing.SafeTracer;
import com.torneno.type.ExtendedTypeService;

@Configuration
public class AppianSharedSpringConfig {

  @Bean
  public AppianPersistenceDaoProvider appianPersistenceDaoProvider() {
    return new AppianPersistenceDaoProvider(ConfigurationFactory.getSetting("dataFolder"));
  }

  @Bean
  public CertificateService certificateService() {
    return new CertificateService();
  }

  @Bean
  public CryptographerProvider systemCryptographerProvider() {
    return new CryptographerProvider();
  }

  @Bean
  public ExtendedTypeService extendedTypeService() {
    return new ExtendedTypeService();
  }

  @Bean
  public ServiceContextProvider serviceContextProvider() {
    return new ServiceContextProvider();
  }

  @Bean
  public CustomBrandingConfiguration customBrandingConfiguration() {
    return new CustomBrandingConfiguration();
  }

  @Bean
  public FeatureToggleConfiguration featureToggleConfiguration() {
    return new FeatureToggleConfiguration();
  }

  @Bean
  public ExtendedUserService extendedUserService() {
    return new ExtendedUserService();
  }

  @Bean
  public UserProfileService userProfileService() {
    return new UserProfileService();
  }

  @Bean
  public PortalNotificationService portalNotificationService() {
    return new PortalNotificationService();
  }

  @Bean
  public MonitoringConfiguration monitoringConfiguration() {
    return new MonitoringConfiguration();
  }

  @Bean
  public SafeTracer safeTracer() {
    return new SafeTracer();
  }

  @Bean
  public RemoteRegistry remoteRegistry() {
    return new RemoteRegistry();
  }

  @Bean
  public ApiClientSupplier<ApiClient, RemoteDesignObjectDefinition> apiClientSupplier() {
    return new ApiClientSupplier<>();
  }

  @Bean
  public RemoteDesignObjectCapabilityService remoteDesignObjectCapabilityService() {
    return new RemoteDesignObjectCapabilityService();
  }

  @Bean
  public RdoComparisonStatusHandler rdoComparisonStatusHandler() {
    return new RdoComparisonStatusHandler(remoteRegistry(), apiClientSupplier());
  }
}
