// Stand-in for the platform's ProcessSpringConfig: the process configuration the module imports.
package com.torneno.process;

import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.suiteapi.process.ProcessDesignService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProcessSpringConfig {
  @Bean
  public ProcessDesignService processDesignService() {
    return new ProcessDesignService();
  }

  @Bean
  public ExtendedProcessDesignService extendedProcessDesignService() {
    return new ExtendedProcessDesignService();
  }
}
