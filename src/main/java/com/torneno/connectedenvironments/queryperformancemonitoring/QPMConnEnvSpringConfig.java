/*
 * Registers the Spring beans that let query performance monitoring work across connected
 * environments. The summary and details handlers are built from the connected-environments
 * service, the type service and the monitoring services. The summary handler backs a remote read
 * service, which in turn backs the summaries function. The details handler, the local details
 * service, the parameter converter and the tracer back the details function. Both functions are
 * then published through one FunctionSupplier keyed by their ids, so callers reach them by id
 * rather than by bean.
 */
package com.torneno.connectedenvironments.queryperformancemonitoring;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.connectedenvironments.queryperformancemonitoring.querydetails.GetQueryDetailsRemoteFunction;
import com.torneno.connectedenvironments.queryperformancemonitoring.querydetails.QueryPerformanceMonitorDetailsHandler;
import com.torneno.connectedenvironments.queryperformancemonitoring.querysummary.GetQuerySummariesRemoteFunction;
import com.torneno.connectedenvironments.queryperformancemonitoring.querysummary.QueryPerformanceMonitorSummaryHandler;
import com.torneno.connectedenvironments.queryperformancemonitoring.querysummary.RecordQueryMonitoringRemoteReadServiceImpl;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.record.queryperformancemonitor.QueryPerformanceMonitorConfigurationSpringConfig;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorSpringConfig;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfiguration;
import com.torneno.record.queryperformancemonitor.service.QueryParametersValueConverter;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsService;
import com.torneno.record.queryperformancemonitor.service.RecordQueryMonitoringReadService;
import com.torneno.record.queryperformancemonitor.service.RecordQueryMonitoringRemoteReadService;
import com.torneno.record.queryperformancemonitor.service.RecordQuerySummaryDataToValueConverter;
import com.torneno.suiteapi.common.paging.PagingInfoConverter;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tracing.SafeTracer;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ConnectedEnvironmentsServiceSpringConfig.class, QueryPerformanceMonitorConfigurationSpringConfig.class, QueryPerformanceMonitorSpringConfig.class})
public class QPMConnEnvSpringConfig {

  // The summary handler is also a parameter of the remote read service bean, so Spring builds it
  // before that service.
  @Bean
  QueryPerformanceMonitorSummaryHandler queryPerformanceMonitorSummaryConnEnvHandler(
      ConnectedEnvironmentsService connectedEnvironmentsService,
      TypeService typeService,
      PagingInfoConverter pagingInfoConverter,
      RecordQueryMonitoringReadService recordQueryMonitoringReadService,
      RecordQuerySummaryDataToValueConverter recordQuerySummaryDataToValueConverter,
      QueryPerformanceMonitorToggleConfiguration queryPerformanceMonitorToggleConfiguration){
    return new QueryPerformanceMonitorSummaryHandler(connectedEnvironmentsService, typeService, pagingInfoConverter, recordQueryMonitoringReadService, recordQuerySummaryDataToValueConverter, queryPerformanceMonitorToggleConfiguration);
  }

  // Serves details requests that other environments send here, and also sends this environment's
  // own requests through the details function.
  @Bean
  QueryPerformanceMonitorDetailsHandler queryPerformanceMonitorDetailsConnEnvHandler(
      ConnectedEnvironmentsService connectedEnvironmentsService,
      TypeService typeService,
      RecordQueryDetailsService recordQueryDetailsService,
      QueryPerformanceMonitorToggleConfiguration queryPerformanceMonitorToggleConfiguration){
    return new QueryPerformanceMonitorDetailsHandler(connectedEnvironmentsService, typeService, recordQueryDetailsService, queryPerformanceMonitorToggleConfiguration);
  }

  // The function only sees the remote read service, not the summary handler, so summary calls go
  // through that service's wrapping.
  @Bean
  GetQuerySummariesRemoteFunction getQuerySummariesRemoteFunction(RecordQueryMonitoringRemoteReadService recordQueryMonitoringRemoteReadService) {
    return new GetQuerySummariesRemoteFunction(recordQueryMonitoringRemoteReadService);
  }

  // Spring names this bean after the method exactly as written; the summaries function receives it
  // by type, so the name does not affect wiring.
  @Bean
  RecordQueryMonitoringRemoteReadService RecordQueryMonitoringRemoteReadService(QueryPerformanceMonitorSummaryHandler summaryHandler, SafeTracer tracer) {
    return new RecordQueryMonitoringRemoteReadServiceImpl(summaryHandler, tracer);
  }

  // The handler sends the request to the remote environment, while the local details service and
  // converter turn the parameters it returns into a details map.
  @Bean
  GetQueryDetailsRemoteFunction getQueryDetailsRemoteFunction(
          QueryPerformanceMonitorDetailsHandler queryPerformanceMonitorDetailsHandler,
          RecordQueryDetailsService queryDetailsService,
          QueryParametersValueConverter converter,
          SafeTracer tracer) {
    return new GetQueryDetailsRemoteFunction(queryPerformanceMonitorDetailsHandler, queryDetailsService, converter, tracer);
  }

  @Bean
  FunctionSupplier queryPerformanceMonitoringRemoteFunctionSupplier(
          GetQuerySummariesRemoteFunction getQuerySummariesRemoteFunction,
          GetQueryDetailsRemoteFunction getQueryDetailsRemoteFunction) {
    // ImmutableMap.of throws IllegalArgumentException on a duplicate key, so the two FN_ID values
    // must differ or context startup fails.
    final ImmutableMap<Id, Function> fns = ImmutableMap.of(
            GetQuerySummariesRemoteFunction.FN_ID, getQuerySummariesRemoteFunction,
            GetQueryDetailsRemoteFunction.FN_ID, getQueryDetailsRemoteFunction
    );
    // Adding another remote function means adding its bean as a parameter here and one more entry
    // to this map.
    return new FunctionSupplier(fns);
  }

}
