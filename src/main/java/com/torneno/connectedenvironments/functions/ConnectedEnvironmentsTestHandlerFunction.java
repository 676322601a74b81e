/*
 * Exposes an expression function that sends a request with an empty text body to a connected
 * environment and returns a dictionary describing the outcome. The arguments are an environment
 * id, a path and an optional sub-path. The service call does the network work. This class only
 * maps the service's response, or its failure, into isError, statusCode and response fields, or
 * isError and error fields.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.util.EntityUtils;

public class ConnectedEnvironmentsTestHandlerFunction extends PublicFunction {
    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "connectedenvironments_testHandler";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private transient ConnectedEnvironmentsService connectedEnvironmentsService;

    public ConnectedEnvironmentsTestHandlerFunction(ConnectedEnvironmentsService connectedEnvironmentsService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value,
                      final AppianScriptContext context) throws ScriptException {
        // Accepts two or three arguments. Any other count raises a ParameterCountException before
        // a request is sent.
        ParameterCountException.check(value, 2, 3);

        Long envId = value[0].longValue();
        String path = (String) value[1].getValue();
        String subPath;
        // Without a third argument the sub-path defaults to an empty string rather than null.
        if (value.length > 2) {
            subPath = (String) value[2].getValue();
        } else {
            subPath = "";
        }

        try {
            // Send the feature request with an empty text body
            final HttpResponse httpResponse = connectedEnvironmentsService.makeFeatureRequest(envId,
                    path, subPath, EntityBuilder.create().setText("").build());

            // Statuses of 400 and above count as errors, so 404 gives isError true and 302 gives
            // false. The body is read and returned in both cases.
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            return FluentDictionary.create()
                    .put("isError", statusCode >= 400 ? Value.TRUE : Value.FALSE)
                    .put("statusCode", Type.INTEGER.valueOf(statusCode))
                    .put("response", Type.STRING.valueOf(EntityUtils.toString(httpResponse.getEntity())))
                    .toValue();
        } catch (final EnvironmentException | IOException e) {
            // A failure from the service call or from reading the body gives a dictionary without
            // statusCode or response. It carries only the exception message.
            return FluentDictionary.create()
                    .put("isError", Value.TRUE)
                    .put("error", Type.STRING.valueOf(e.getMessage()))
                    .toValue();
        }
    }
}
