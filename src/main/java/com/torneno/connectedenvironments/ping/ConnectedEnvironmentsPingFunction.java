/*
 * Expression function that pings one connected environment by id and returns a boolean. It sends
 * an empty-text request to the environment's ping feature through the environments service. It
 * returns true only when the reply status is 200, and false for any other status or when the
 * environment is disabled. Other environment errors are rethrown as script errors.
 */
package com.torneno.connectedenvironments.ping;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentDisabledException;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.EntityBuilder;

/**
 * Represents the function <code>connectedenvironments_ping</code> that sends a ping request to the connected
 * environment with the given id and returns true if it answers with status 200, false otherwise or if the
 * environment is disabled.
 *
 */
public class ConnectedEnvironmentsPingFunction extends PublicFunction {

    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "connectedenvironments_ping";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Transient and set only in the constructor, so it is not serialized with the function.
     */
    private transient ConnectedEnvironmentsService connectedEnvironmentsService;

    public ConnectedEnvironmentsPingFunction(ConnectedEnvironmentsService connectedEnvironmentsService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
    }


    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Checks the arguments against bounds of one and one before value[0] is read as the
        // environment id.
        check(value, 1, 1);

        try {
            // The ping feature needs no payload, so an empty text entity is sent as the request
            // body.
            HttpEntity entity = EntityBuilder.create().setText("").build();
            // Uses the same path name that ConnectedEnvironmentsPingHandler registers as its base
            // path.
            HttpResponse response = connectedEnvironmentsService.makeFeatureRequest(value[0].longValue(), ConnectedEnvironmentsPingHandler.PING,
                    entity);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts; for example 202 or 204 also return false.
            if (statusCode == 200) {
                return Value.TRUE;
            }
            return Value.FALSE;
        } catch (EnvironmentDisabledException ede) {
            return Value.FALSE;
        } catch (EnvironmentException e) {
            // Wrapped so the failure surfaces as an expression evaluation error instead of false.
            throw new ScriptException(e);
        }
    }
 }
