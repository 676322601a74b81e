// Stand-in for the platform's ProcessMonitoringSpringConfig: the process monitoring configuration the module imports.
package com.torneno.common.monitoring.process;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProcessMonitoringSpringConfig {
  @Bean
  public GenerateProcessModelMonitoringReport generateProcessModelMonitoringReport() {
    return new GenerateProcessModelMonitoringReport();
  }

  @Bean
  public GetAllowedProcessModelIdsForMonitoringReport getAllowedProcessModelIdsForMonitoringReport() {
    return new GetAllowedProcessModelIdsForMonitoringReport();
  }
}
