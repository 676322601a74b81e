// Stand-in for the platform's RulesXraySpringConfig: the rule metrics configuration the module imports.
package com.torneno.rules.xray;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RulesXraySpringConfig {
  @Bean
  public RuleExecutionXrayService ruleExecutionXrayService() {
    return new RuleExecutionXrayService();
  }
}
