/*
 * Wires the connected-environments feature into Spring by passing the autowired services into the
 * constructors of function, reaction, handler, ping and metrics-logging beans. Two
 * FunctionSupplier beans gather the function beans into read-only maps keyed by each class's
 * FN_ID: one for general functions and one for ping and test-handler functions. The handler
 * registry gets every ConnectedEnvironmentsHandler bean in the context as a list. Most beans share
 * the same admin or general service instance, so they all act on the same state.
 */
package com.torneno.connectedenvironments;

import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsCalculateRdoIxStatus;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsDeleteEnvironmentReactionFunction;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsDismissRequestNotificationFunction;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsFormatUrlForDisplayFunction;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsGetEnabledEnvironmentsFunction;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsGetEnabledFeaturesFunction;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsGetFeatureCapabilitiesFunction;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsIsEnvironmentEnabledFunction;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsIsFeatureEnabledFunction;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsTestHandlerFunction;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsUpdateEnvironmentStatusReactionFunction;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsUpdateTimedOutRequestsFunction;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsUpdateTimedOutRequestsReactionFunction;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsUrlValidationFunction;
import com.torneno.connectedenvironments.functions.GetConnectEnvironmentRequestsFunction;
import com.torneno.connectedenvironments.functions.GetConnectedEnvironmentsFunction;
import com.torneno.connectedenvironments.functions.test.PopulateTestDataReaction;
import com.torneno.connectedenvironments.functions.test.UpdateRemoteUrlReaction;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsExceptionHandler;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandlerRegistry;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsTestDisabledHandler;
import com.torneno.connectedenvironments.handler.ConnectionRequestHandler;
import com.torneno.connectedenvironments.handler.PublicKeyHandler;
import com.torneno.connectedenvironments.logging.ConnectedEnvironmentsDataMetricsLogScheduler;
import com.torneno.connectedenvironments.logging.ConnectedEnvironmentsDataMetricsLogger;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.connectedenvironments.ping.ConnectedEnvironmentsPingEnvironmentsFunction;
import com.torneno.connectedenvironments.ping.ConnectedEnvironmentsPingFunction;
import com.torneno.connectedenvironments.ping.ConnectedEnvironmentsPingHandler;
import com.torneno.connectedenvironments.request.ConnectEnvironmentsRequestReactionFunction;
import com.torneno.connectedenvironments.request.ConnectedEnvironmentsUpdateRequestStatusReactionFunction;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.object.remote.ApiClientSupplier;
import com.torneno.object.remote.RemoteDesignObjectDefinition;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.object.remote.capability.RemoteDesignObjectCapabilityService;
import com.torneno.rdo.client.invoker.ApiClient;
import com.torneno.suiteapi.common.exceptions.DuplicateNameException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.Transactional;

@Configuration
public class ConnectedEnvironmentsSpringConfig {

  /**
   * Used only by the metrics log scheduler bean.
   */
  @Autowired
  private MonitoringConfiguration monitoringConfiguration;

  /**
   * The admin service backs the request, status, deletion, URL-validation, timeout and dismissal
   * functions, plus both public key and connection request handlers.
   */
  @Autowired
  private ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService;

  @Autowired
  private ConnectedEnvironmentsService connectedEnvironmentsService;

  /**
   * Supplies the service context provider to the connect-request reaction, and is passed whole to
   * the two test reactions and the metrics logger.
   */
  @Autowired
  private ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;

  /**
   * This field and the next two are used only by ConnectedEnvironmentsCalculateRdoIxStatus.
   */
  @Autowired
  RemoteRegistry remoteRegistry;

  @Autowired
  ApiClientSupplier<ApiClient, RemoteDesignObjectDefinition> apiClientSupplier;

  @Autowired
  RemoteDesignObjectCapabilityService remoteDesignObjectCapabilityService;

  /**
   * Unlike the other reactions, this one also gets the service context provider, read from
   * connectedEnvironmentsServiceProvider at the moment the bean is created.
   */
  @Bean
  @Transactional
  public ConnectEnvironmentsRequestReactionFunction connectEnvironmentsRequestReactionFunction(){
    return new ConnectEnvironmentsRequestReactionFunction(connectedEnvironmentsAdminService, connectedEnvironmentsServiceProvider.getServiceContextProvider());
  }

  /**
   * This test reaction and the next one are built from the service provider rather than from
   * either service.
   */
  @Bean
  public PopulateTestDataReaction populateTestDataReaction() {
    return new PopulateTestDataReaction(connectedEnvironmentsServiceProvider);
  }

  @Bean
  public UpdateRemoteUrlReaction updateRemoteUrlReaction() {
    return new UpdateRemoteUrlReaction(connectedEnvironmentsServiceProvider);
  }

  @Bean
  public PublicKeyHandler publicKeyHandler() {
    return new PublicKeyHandler(connectedEnvironmentsAdminService);
  }

  /**
   * Because publicKeyHandler is a method parameter, Spring injects the existing publicKeyHandler
   * bean. That bean is therefore created first, and both handlers share one instance.
   */
  @Bean
  public ConnectionRequestHandler connectionRequestHandler(PublicKeyHandler publicKeyHandler) {
    return new ConnectionRequestHandler(connectedEnvironmentsAdminService, publicKeyHandler);
  }

  /**
   * This handler and the next have no constructor arguments, so they depend on none of the
   * injected services.
   */
  @Bean
  public ConnectedEnvironmentsExceptionHandler connectedEnvironmentsExceptionHandler() {
    return new ConnectedEnvironmentsExceptionHandler();
  }

  @Bean
  public ConnectedEnvironmentsTestDisabledHandler connectedEnvironmentsTestDisabledHandler() {
    return new ConnectedEnvironmentsTestDisabledHandler();
  }

  @Bean
  public ConnectedEnvironmentsTestHandlerFunction connectedEnvironmentsTestHandlerFunction() {
    return new ConnectedEnvironmentsTestHandlerFunction(connectedEnvironmentsService);
  }

  @Bean
  public ConnectedEnvironmentsUpdateRequestStatusReactionFunction connectedEnvironmentUpdateRequestStatusReactionFunction(){
    return new ConnectedEnvironmentsUpdateRequestStatusReactionFunction(connectedEnvironmentsAdminService);
  }

  @Bean
  public ConnectedEnvironmentsUpdateEnvironmentStatusReactionFunction connectedEnvironmentsUpdateEnvironmentStatusReactionFunction(){
    return new ConnectedEnvironmentsUpdateEnvironmentStatusReactionFunction(connectedEnvironmentsAdminService);
  }

  @Bean
  public ConnectedEnvironmentsDeleteEnvironmentReactionFunction connectedEnvironmentsDeleteEnvironmentReactionFunction() {
    return new ConnectedEnvironmentsDeleteEnvironmentReactionFunction(connectedEnvironmentsAdminService);
  }

  @Bean
  public GetConnectEnvironmentRequestsFunction getConnectEnvironmentRequestsFunction() {
    return new GetConnectEnvironmentRequestsFunction(connectedEnvironmentsAdminService);
  }

  @Bean
  public GetConnectedEnvironmentsFunction getConnectedEnvironmentsFunction() {
    return new GetConnectedEnvironmentsFunction(connectedEnvironmentsAdminService);
  }

  @Bean
  public ConnectedEnvironmentsGetEnabledEnvironmentsFunction connectedEnvironmentsGetEnabledEnvironmentsFunction() {
    return new ConnectedEnvironmentsGetEnabledEnvironmentsFunction(connectedEnvironmentsService);
  }

  @Bean
  public ConnectedEnvironmentsGetEnabledFeaturesFunction connectedEnvironmentsGetEnabledFeaturesFunction() {
    return new ConnectedEnvironmentsGetEnabledFeaturesFunction(connectedEnvironmentsService);
  }

  /**
   * From here on, several factory methods have package-private access. Spring still registers them
   * as beans.
   */
  @Bean
  ConnectedEnvironmentsUrlValidationFunction connectedEnvironmentsUrlValidationFunction() {
    return new ConnectedEnvironmentsUrlValidationFunction(connectedEnvironmentsAdminService);
  }

  @Bean
  ConnectedEnvironmentsDismissRequestNotificationFunction connectedEnvironmentsDismissRequestNotificationFunction() {
    return new ConnectedEnvironmentsDismissRequestNotificationFunction(connectedEnvironmentsAdminService);
  }

  @Bean
  ConnectedEnvironmentsUpdateTimedOutRequestsReactionFunction connectedEnvironmentsUpdateTimedOutRequestsReactionFunction() {
    return new ConnectedEnvironmentsUpdateTimedOutRequestsReactionFunction(connectedEnvironmentsAdminService);
  }


  @Bean
  ConnectedEnvironmentsUpdateTimedOutRequestsFunction connectedEnvironmentsUpdateTimedOutRequestsFunction() {
    return new ConnectedEnvironmentsUpdateTimedOutRequestsFunction(connectedEnvironmentsAdminService);
  }

  @Bean
  ConnectedEnvironmentsFormatUrlForDisplayFunction connectedEnvironmentsFormatUrlForDisplayFunction() {
    return new ConnectedEnvironmentsFormatUrlForDisplayFunction();
  }

  @Bean
  ConnectedEnvironmentsIsFeatureEnabledFunction connectedEnvironmentsIsFeatureEnabledFunction() {
    return new ConnectedEnvironmentsIsFeatureEnabledFunction(connectedEnvironmentsService);
  }

  @Bean
  ConnectedEnvironmentsIsEnvironmentEnabledFunction connectedEnvironmentsIsEnvironmentEnabledFunction() {
    return new ConnectedEnvironmentsIsEnvironmentEnabledFunction(connectedEnvironmentsService);
  }

  /**
   * Only bean that needs the remote registry, the API client supplier and the capability service,
   * together with the general service.
   */
  @Bean
  ConnectedEnvironmentsCalculateRdoIxStatus connectedEnvironmentsCalculateRdoIxStatus() {
    return new ConnectedEnvironmentsCalculateRdoIxStatus(remoteRegistry, apiClientSupplier, connectedEnvironmentsService, remoteDesignObjectCapabilityService);
  }

  /**
   * Holds eleven functions, each keyed by its class's FN_ID. HashMap.put replaces an existing
   * entry, so two classes with the same FN_ID would leave only the one put later. The map is
   * wrapped as unmodifiable before it is handed to FunctionSupplier, so holders of the supplier
   * cannot add or remove entries through that view.
   */
  @Bean
  FunctionSupplier connectedEnvironmentsFunctions() {
    Map<Id, Function> functions = new HashMap<>();
    functions.put(GetConnectEnvironmentRequestsFunction.FN_ID, getConnectEnvironmentRequestsFunction());
    functions.put(GetConnectedEnvironmentsFunction.FN_ID, getConnectedEnvironmentsFunction());
    functions.put(ConnectedEnvironmentsGetEnabledEnvironmentsFunction.FN_ID, connectedEnvironmentsGetEnabledEnvironmentsFunction());
    functions.put(ConnectedEnvironmentsGetEnabledFeaturesFunction.FN_ID, connectedEnvironmentsGetEnabledFeaturesFunction());
    functions.put(ConnectedEnvironmentsUrlValidationFunction.FN_ID, connectedEnvironmentsUrlValidationFunction());
    functions.put(ConnectedEnvironmentsUpdateTimedOutRequestsFunction.FN_ID, connectedEnvironmentsUpdateTimedOutRequestsFunction());
    functions.put(ConnectedEnvironmentsFormatUrlForDisplayFunction.FN_ID, connectedEnvironmentsFormatUrlForDisplayFunction());
    functions.put(ConnectedEnvironmentsIsFeatureEnabledFunction.FN_ID, connectedEnvironmentsIsFeatureEnabledFunction());
    functions.put(ConnectedEnvironmentsIsEnvironmentEnabledFunction.FN_ID, connectedEnvironmentsIsEnvironmentEnabledFunction());
    // This factory method is declared at the end of the class. The order of declarations does not
    // matter, because the call resolves to the same context bean.
    functions.put(ConnectedEnvironmentsGetFeatureCapabilitiesFunction.FN_ID, connectedEnvironmentsGetFeatureCapabilitiesFunction());
    functions.put(ConnectedEnvironmentsCalculateRdoIxStatus.FN_ID, connectedEnvironmentsCalculateRdoIxStatus());
    return new FunctionSupplier(Collections.unmodifiableMap(functions));
  }

  /**
   * A second FunctionSupplier bean, so a consumer that asks for a FunctionSupplier by type alone
   * finds two candidates here. Telling them apart needs the bean name, which is the method name.
   * This supplier holds the two ping functions and the test handler function.
   */
  @Bean
  FunctionSupplier connectedEnvironmentsHandlerFunctions() {
    Map<Id, Function> functions = new HashMap<>();
    functions.put(ConnectedEnvironmentsPingEnvironmentsFunction.FN_ID, connectedEnvironmentsPingEnvironmentsFunction());
    functions.put(ConnectedEnvironmentsPingFunction.FN_ID, connectedEnvironmentsPingFunction());
    functions.put(ConnectedEnvironmentsTestHandlerFunction.FN_ID, connectedEnvironmentsTestHandlerFunction());
    return new FunctionSupplier(Collections.unmodifiableMap(functions));
  }

  /**
   * Spring fills handlers with every bean of type ConnectedEnvironmentsHandler in the context. If
   * the registry constructor throws DuplicateNameException, the exception escapes this factory and
   * bean creation fails. The bean is registered under the method name,
   * connectedEnvironmentsFeatureHandlerRegistry.
   */
  @Bean
  ConnectedEnvironmentsHandlerRegistry connectedEnvironmentsFeatureHandlerRegistry(final List<ConnectedEnvironmentsHandler> handlers) throws DuplicateNameException {
    return new ConnectedEnvironmentsHandlerRegistry(handlers, connectedEnvironmentsService);
  }

  /**
   * The only ping bean that takes both the general service and the admin service.
   */
  @Bean
  ConnectedEnvironmentsPingEnvironmentsFunction connectedEnvironmentsPingEnvironmentsFunction() {
    return new ConnectedEnvironmentsPingEnvironmentsFunction(connectedEnvironmentsService, connectedEnvironmentsAdminService);
  }

  @Bean
  ConnectedEnvironmentsPingFunction connectedEnvironmentsPingFunction() {
    return new ConnectedEnvironmentsPingFunction(connectedEnvironmentsService);
  }

  /**
   * Built with no arguments, unlike the two ping functions above.
   */
  @Bean
  ConnectedEnvironmentsPingHandler connectedEnvironmentsPingHandler() {
    return new ConnectedEnvironmentsPingHandler();
  }

  @Bean
  ConnectedEnvironmentsDataMetricsLogger connectedEnvironmentsDataMetricsLogger() {
    return new ConnectedEnvironmentsDataMetricsLogger(connectedEnvironmentsServiceProvider);
  }

  /**
   * The logger arrives as a parameter, so the scheduler wraps the same logger singleton created by
   * the factory above. It is paired with the monitoring configuration.
   */
  @Bean
  ConnectedEnvironmentsDataMetricsLogScheduler connectedEnvironmentsDataMetricsLogScheduler(ConnectedEnvironmentsDataMetricsLogger connectedEnvironmentsDataMetricsLogger) {
    return new ConnectedEnvironmentsDataMetricsLogScheduler(monitoringConfiguration, connectedEnvironmentsDataMetricsLogger);
  }

    @Bean
    public ConnectedEnvironmentsGetFeatureCapabilitiesFunction connectedEnvironmentsGetFeatureCapabilitiesFunction() {
        return new ConnectedEnvironmentsGetFeatureCapabilitiesFunction(connectedEnvironmentsService);
    }
}
