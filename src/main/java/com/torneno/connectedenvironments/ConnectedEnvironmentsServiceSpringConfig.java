/*
 * Wires the connected-environments services as Spring beans from three injected collaborators: the
 * persistence service provider, the HTTP request factory and the email service provider. The beans
 * are linked through their method parameters, so Spring builds each one's dependencies first. The
 * HTTP client and the public key retriever share the one request factory. The update strategy
 * provider wraps three strategies around a single requestor. The admin service combines these and
 * creates its key pair as the bean is built. The feature requestor takes the admin service, and
 * the feature identifier and the plain service are built on that requestor in turn.
 */
package com.torneno.connectedenvironments;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsEmailServiceProvider;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentRequestApproveStrategy;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentRequestDenyStrategy;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentRequestUpdateStrategyProvider;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentRequestWithdrawStrategy;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentUpdateRequestor;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentsAdminServiceImpl;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentsEmailSender;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentsFeatureIdentifier;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentsFeatureRequestor;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentsKeysInitializer;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentsKeysRepository;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentsServiceImpl;
import com.torneno.connectedenvironments.service.DevOpsInfrastructureBootstrapper;
import com.torneno.connectedsystems.http.ConnectedSystemsHttpSpringConfig;
import com.torneno.connectedsystems.http.execution.HttpRequestFactory;
import com.torneno.security.auth.SpringSecurityContextHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.transaction.annotation.Transactional;

@Configuration
@Import(ConnectedSystemsHttpSpringConfig.class)
public class ConnectedEnvironmentsServiceSpringConfig {
 
  /**
   * Persistence provider shared by most beans here; each bean receives it through its constructor.
   */
  @Autowired
  private ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;

  /**
   * Comes from the imported HTTP configuration; the client and the public key retriever are both
   * built on this one factory.
   */
  @Autowired
  private HttpRequestFactory httpRequestFactory;

  @Autowired
  private ConnectedEnvironmentsEmailServiceProvider emailServiceProvider;

  @Bean
  public DevOpsInfrastructureBootstrapper devOpsInfrastructureBootstrapper(ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService) {
    return new DevOpsInfrastructureBootstrapper(connectedEnvironmentsAdminService);
  }
  
  @Bean
  public ConnectedEnvironmentRequestUpdateStrategyProvider connectedEnvironmentRequestUpdateStrategyProvider(ConnectedEnvironmentsClientImpl connectedEnvironmentsClient) {
    // One requestor is shared by all three strategies, so approve, deny and withdraw updates go
    // out through the same client and persistence provider.
    ConnectedEnvironmentUpdateRequestor baseRequestor = 
        new ConnectedEnvironmentUpdateRequestor(connectedEnvironmentsClient, connectedEnvironmentsServiceProvider);
    ConnectedEnvironmentRequestApproveStrategy approveStrategy =
        new ConnectedEnvironmentRequestApproveStrategy(connectedEnvironmentsServiceProvider, baseRequestor);
    ConnectedEnvironmentRequestDenyStrategy denyStrategy =
        new ConnectedEnvironmentRequestDenyStrategy(connectedEnvironmentsServiceProvider, baseRequestor);
    ConnectedEnvironmentRequestWithdrawStrategy withdrawStrategy =
        new ConnectedEnvironmentRequestWithdrawStrategy(connectedEnvironmentsServiceProvider, baseRequestor);
    // The provider receives the strategies in approve, deny, withdraw order, matching its
    // constructor parameters.
    return new ConnectedEnvironmentRequestUpdateStrategyProvider(
        approveStrategy, denyStrategy, withdrawStrategy);
  }
 
  @Bean
  @Primary
  @Transactional
  public ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService(
      ConnectedEnvironmentsClientImpl connectedEnvironmentsClient,
      ConnectedEnvironmentPublicKeyRetriever connectedEnvironmentPublicKeyRetriever,
      ConnectedEnvironmentRequestUpdateStrategyProvider connectedEnvironmentRequestUpdateStrategyProvider,
      ConnectedEnvironmentsKeysRepository keysRepository,
      ConnectedEnvironmentsEmailSender emailSender
  ) {
    ConnectedEnvironmentsAdminService service = new ConnectedEnvironmentsAdminServiceImpl(connectedEnvironmentsServiceProvider,
        connectedEnvironmentsClient, connectedEnvironmentPublicKeyRetriever,
        connectedEnvironmentRequestUpdateStrategyProvider, keysRepository, emailSender);
    // The key pair is initialized while the bean is being created, inside the admin security
    // context, so every consumer of this bean gets a service whose keys are already set up.
    SpringSecurityContextHelper.runAsAdmin(service::initializeKeyPair);
    return service;
  }

  @Bean
  public ConnectedEnvironmentPublicKeyRetriever connectedEnvironmentPublicKeyRetriever() {
    return new ConnectedEnvironmentPublicKeyRetriever(httpRequestFactory);
  }

  /**
   * The keys repository and the feature requestor are injected, so this service is created after
   * the admin service, which the requestor depends on.
   */
  @Bean
  public ConnectedEnvironmentsService connectedEnvironmentsService(ConnectedEnvironmentsClient connectedEnvironmentsClient,
      ConnectedEnvironmentsKeysRepository keysRepository, ConnectedEnvironmentsFeatureRequestor connectedEnvironmentsFeatureRequestor,
      ConnectedEnvironmentsFeatureIdentifier connectedEnvironmentsFeatureIdentifier) {
    return new ConnectedEnvironmentsServiceImpl(connectedEnvironmentsServiceProvider, keysRepository, connectedEnvironmentsFeatureRequestor,
        connectedEnvironmentsFeatureIdentifier);
  }

  @Bean
  public ConnectedEnvironmentsClientImpl connectedEnvironmentsClient() {
    return new ConnectedEnvironmentsClientImpl(httpRequestFactory);
  }

  @Bean
  public ConnectedEnvironmentsKeysRepository connectedEnvironmentsKeysRepository(ConnectedEnvironmentsKeysInitializer keysInitializer) {
    return new ConnectedEnvironmentsKeysRepository(connectedEnvironmentsServiceProvider, keysInitializer);
  }

  @Bean
  public ConnectedEnvironmentsKeysInitializer connectedEnvironmentsKeysInitializer() {
    return new ConnectedEnvironmentsKeysInitializer(connectedEnvironmentsServiceProvider);
  }

  @Bean
  ConnectedEnvironmentsEmailSender connectedEnvironmentsEmailSender() {
    return new ConnectedEnvironmentsEmailSender(emailServiceProvider);
  }

  @Bean
  public ConnectedEnvironmentsFeatureRequestor connectedEnvironmentsFeatureRequestor(ConnectedEnvironmentsClient connectedEnvironmentsClient,
      ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService) {
    return new ConnectedEnvironmentsFeatureRequestor(connectedEnvironmentsClient, connectedEnvironmentsServiceProvider, connectedEnvironmentsAdminService);
  }

  @Bean
  public ConnectedEnvironmentsFeatureIdentifier connectedEnvironmentsFeatureIdentifier(ConnectedEnvironmentsFeatureRequestor connectedEnvironmentsFeatureRequestor) {
    return new ConnectedEnvironmentsFeatureIdentifier(connectedEnvironmentsFeatureRequestor);
  }

}
