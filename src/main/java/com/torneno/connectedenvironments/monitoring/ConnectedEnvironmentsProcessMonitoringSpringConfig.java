/*
 * Wires the process model memory data feature into Spring. It builds the handler that both serves
 * and sends memory data requests between connected environments, the expression function that
 * calls that handler, and a function supplier that registers the function under its id. The
 * imported configurations supply the services these beans take as parameters. The function bean
 * takes the handler bean as a parameter, so Spring creates the handler first and the function
 * holds that same handler.
 */
package com.torneno.connectedenvironments.monitoring;

import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.monitoring.process.GenerateProcessModelMonitoringReport;
import com.torneno.common.monitoring.process.GetAllowedProcessModelIdsForMonitoringReport;
import com.torneno.common.monitoring.process.ProcessMonitoringSpringConfig;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.process.ProcessSpringConfig;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeSpringConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The parameters of the bean methods below are resolved from beans that these imported
 * configurations define, such as the type, process design, connected environment and monitoring
 * report services.
 */
@Configuration
@Import( {
    AppianSharedSpringConfig.class,
    TypeSpringConfig.class,
    ProcessSpringConfig.class,
    ConnectedEnvironmentsServiceSpringConfig.class,
    ProcessMonitoringSpringConfig.class
})
public class ConnectedEnvironmentsProcessMonitoringSpringConfig {

    // The supplier exposes a single function, keyed by its public FN_ID, and the function instance
    // is the bean built further down.
    @Bean
    FunctionSupplier connectedEnvironmentsProcessMonitoringFunctions(
            GetProcessModelMemoryData getProcessModelMemoryData) {
        final Map<Id, Function> functions = new HashMap<>();
        functions.put(GetProcessModelMemoryData.FN_ID, getProcessModelMemoryData);
        // The map is wrapped as unmodifiable before it is handed to the supplier, so its entries
        // cannot be changed afterwards.
        return new FunctionSupplier(Collections.unmodifiableMap(functions));
    }

    @Bean
    ProcessModelMemoryDataHandler processModelMemoryDataHandler(
            ConnectedEnvironmentsService connectedEnvironmentsService,
            TypeService typeService,
            ProcessDesignService processDesignService,
            GenerateProcessModelMonitoringReport generateProcessModelMonitoringReport,
            FeatureToggleConfiguration featureToggleConfiguration) {
        return new ProcessModelMemoryDataHandler(
                connectedEnvironmentsService,
                typeService,
                processDesignService,
                generateProcessModelMonitoringReport,
                featureToggleConfiguration);
    }

    // The function is given the extended process design service, which it uses to look up
    // descriptors, while the handler bean receives the plain process design service.
    @Bean
    GetProcessModelMemoryData getProcessModelMemoryData(
            TypeService typeService,
            ExtendedProcessDesignService processDesignService,
            ConnectedEnvironmentsService connectedEnvironmentsService,
            GetAllowedProcessModelIdsForMonitoringReport getAllowedProcessModelIdsForMonitoringReport,
            ProcessModelMemoryDataHandler processModelMemoryDataHandler) {
        return new GetProcessModelMemoryData(
                typeService,
                processDesignService,
                connectedEnvironmentsService,
                getAllowedProcessModelIdsForMonitoringReport,
                processModelMemoryDataHandler);
    }
}
