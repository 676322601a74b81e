/*
 * Expression function that pings every connected environment and returns a dictionary from
 * environment id to a ping result name. The admin service supplies the list of environments. Each
 * one is pinged through the environments service, and the number of enabled features it reports
 * decides between SUCCESS_ENABLED and CONNECTED_DISABLED. A disabled environment is reported as
 * CONNECTED_DISABLED, and any other environment error as FAILED, so one failing environment does
 * not stop the loop. A static helper parses a JSON array of handler names from an HTTP response
 * body.
 */
package com.torneno.connectedenvironments.ping;

import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentDisabledException;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.type.cdt.ConnectedEnvironmentDto;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Represents the function <code>connectedenvironments_pingEnvironments</code> that pings every connected environment
 * and returns a dictionary mapping each environment id to its {@link PingResult}.
 *
 */
public class ConnectedEnvironmentsPingEnvironmentsFunction extends PublicFunction {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentsPingEnvironmentsFunction.class);

    private static final String FN_NAME = "connectedenvironments_pingEnvironments";
    /**
     * Identifier under which the function is registered in the system domain.
     */
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Transient, so these services are not serialized with the function and are set only through
     * the constructor.
     */
    private transient ConnectedEnvironmentsService connectedEnvironmentsService;
    private transient ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService;

    public ConnectedEnvironmentsPingEnvironmentsFunction(ConnectedEnvironmentsService connectedEnvironmentsService,
            ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        this.connectedEnvironmentsAdminService = connectedEnvironmentsAdminService;
    }

    public static enum PingResult {
        SUCCESS_ENABLED, CONNECTED_DISABLED, FAILED;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        List<ConnectedEnvironmentDto> connectedEnvironments = connectedEnvironmentsAdminService.getAllEnvironments();

        FluentDictionary pingResults = new FluentDictionary();

        for (ConnectedEnvironmentDto ce : connectedEnvironments) {
            long id = ce.getId();
            String url = ce.getUrl();
            try {
                // Returns the feature names the remote environment reports as enabled; only their
                // count is used.
                List<String> environmentFeatures = connectedEnvironmentsService.pingEnvironment(id);
                int numberOfEnabledHandlers = environmentFeatures.size();
                LOG.debug("Successfully pinged connected environment with URL: " + url + ". There are "
                        + Integer.toString(numberOfEnabledHandlers) + " enabled handlers on the environment.");
                // For example, three reported features give SUCCESS_ENABLED, while an empty list
                // gives CONNECTED_DISABLED because the environment answered but has nothing
                // enabled.
                if (numberOfEnabledHandlers > 0) {
                    addPingResult(pingResults, id, PingResult.SUCCESS_ENABLED);
                } else {
                    addPingResult(pingResults, id, PingResult.CONNECTED_DISABLED);
                }
            } catch (EnvironmentDisabledException ede) {
                addPingResult(pingResults, id, PingResult.CONNECTED_DISABLED);
            } catch (EnvironmentException e) {
                LOG.warn("Failed to ping environment with URL: " + ce.getUrl(), e);
                addPingResult(pingResults, id, PingResult.FAILED);
            }
        }
        return pingResults.toValue();
    }

    /**
     * Returns empty when the response has no entity or an empty body; otherwise the body must be a
     * JSON array of strings, such as ["ping","sync"], or Jackson throws an IOException.
     */
    public static Optional<String[]> getListOfHandlers(HttpResponse response) throws IOException {
        HttpEntity responseEntity = response.getEntity();
        if (responseEntity == null) {
            return Optional.empty();
        }
        String enabledHandlersString = EntityUtils.toString(responseEntity);
        if (enabledHandlersString.isEmpty()) {
            return Optional.empty();
        }
        ObjectMapper objectMapper = new ObjectMapper();
        String[] enabledHandlers = objectMapper.readValue(enabledHandlersString, String[].class);
        return Optional.of(enabledHandlers);
    }

    /**
     * Keys are the decimal id as a string and values are the enum constant's name as a string
     * value, for example "42" mapped to "FAILED".
     */
    public void addPingResult(FluentDictionary results, long id, PingResult result) {
        results.put(Long.toString(id), Type.STRING.valueOf(result.toString()));
    }
}
