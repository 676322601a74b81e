// Stand-in for the platform's QueryPerformanceMonitorConfigurationSpringConfig: the query monitor settings configuration the module imports.
package com.torneno.record.queryperformancemonitor;

import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class QueryPerformanceMonitorConfigurationSpringConfig {
  @Bean
  public QueryPerformanceMonitorToggleConfiguration queryPerformanceMonitorToggleConfiguration() {
    return new QueryPerformanceMonitorToggleConfiguration();
  }
}
