// Stand-in for the platform's QueryPerformanceMonitorSpringConfig: the query monitor configuration the module imports.
package com.torneno.record.queryperformancemonitor.config;

import com.torneno.record.queryperformancemonitor.service.QueryParametersValueConverter;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsService;
import com.torneno.record.queryperformancemonitor.service.RecordQueryMonitoringReadService;
import com.torneno.record.queryperformancemonitor.service.RecordQuerySummaryDataToValueConverter;
import com.torneno.suiteapi.common.paging.PagingInfoConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class QueryPerformanceMonitorSpringConfig {
  @Bean
  public PagingInfoConverter pagingInfoConverter() {
    return new PagingInfoConverter();
  }

  @Bean
  public RecordQueryMonitoringReadService recordQueryMonitoringReadService() {
    return new RecordQueryMonitoringReadService();
  }

  @Bean
  public RecordQuerySummaryDataToValueConverter recordQuerySummaryDataToValueConverter() {
    return new RecordQuerySummaryDataToValueConverter();
  }

  @Bean
  public RecordQueryDetailsService recordQueryDetailsService() {
    return new RecordQueryDetailsService();
  }

  @Bean
  public QueryParametersValueConverter queryParametersValueConverter() {
    return new QueryParametersValueConverter();
  }
}
