/*
 * Spring wiring for the rule performance trends feature. The handler is built from the connected
 * environments, type and rule xray services supplied by the imported configurations.
 * QueryRuleMetricsRemote wraps that handler, and a FunctionSupplier exposes the function under its
 * FN_ID. Each bean takes the one before it as a parameter, so the chain is handler, then function,
 * then supplier.
 */
package com.torneno.connectedenvironments.ruleperformance;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.rules.xray.RuleExecutionXrayService;
import com.torneno.rules.xray.RulesXraySpringConfig;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeSpringConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(value = { ConnectedEnvironmentsServiceSpringConfig.class, TypeSpringConfig.class, RulesXraySpringConfig.class })
public class ConnectedEnvironmentsRulePerformanceTrendsSpringConfig {

    @Bean
    RulePerformanceTrendsHandler rulePerformanceTrendsHandler(
            final ConnectedEnvironmentsService connectedEnvironmentsService,
            final TypeService typeService,
            final RuleExecutionXrayService ruleExecutionXrayService) {
        return new RulePerformanceTrendsHandler(connectedEnvironmentsService, typeService, ruleExecutionXrayService);
    }

    @Bean
    QueryRuleMetricsRemote queryRuleMetricsRemote(
            final RulePerformanceTrendsHandler rulePerformanceTrendsHandler) {
        return new QueryRuleMetricsRemote(rulePerformanceTrendsHandler);
    }

    // The map holds one entry keyed by the function's id and is wrapped unmodifiable; the backing
    // HashMap is local, so nothing else can change it.
    @Bean
    FunctionSupplier rulePerformanceConnectedEnvironmentFunctions(final QueryRuleMetricsRemote queryRuleMetricsRemote) {
        Map<Id, Function> map = new HashMap<Id, Function>();
        map.put(QueryRuleMetricsRemote.FN_ID, queryRuleMetricsRemote);
        return new FunctionSupplier(Collections.unmodifiableMap(map));
    }
}
