/*
 * Returns the names of the features enabled on one connected environment as a list of strings. The
 * single argument is the environment id. The names come from getEnvironmentFeatures and are
 * converted one by one into string values. A service failure is wrapped as a ScriptException.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentValueList;

import java.util.List;

public class ConnectedEnvironmentsGetEnabledFeaturesFunction extends PublicFunction {
        private static final long serialVersionUID = 1L;

        private static final String FN_NAME = "connectedenvironments_getEnabledFeatures";
        public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

        private transient ConnectedEnvironmentsService connectedEnvironmentsService;

        public ConnectedEnvironmentsGetEnabledFeaturesFunction(ConnectedEnvironmentsService connectedEnvironmentsService) {
            this.connectedEnvironmentsService = connectedEnvironmentsService;
        }

        /**
         * @example connectedenvironments_getEnabledFeatures(1234) = Returns enabled features for the environment with id = 1234
         */
        @Override
        public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
            check(value, 1, 1);
            // The id is read with longValue, so the argument must convert to a number; the
            // argument count is checked first.
            long environmentId = value[0].longValue();
            List<String> environmentFeatures;

            try {
                // An EnvironmentException here stops evaluation; no partial list is returned.
                environmentFeatures = connectedEnvironmentsService.getEnvironmentFeatures(environmentId);
            } catch (EnvironmentException e) {
                throw new ScriptException(e);
            }

            FluentValueList valueList = new FluentValueList();
            // Each feature name becomes a string Value in the order the service returned them.
            environmentFeatures.stream()
                    .map(Type.STRING::valueOf)
                    .forEach(valueList::add);
            // Passing Type.STRING fixes the list type, so the result is typed as a list of strings
            // even when no features are returned.
            return valueList.toValue(Type.STRING);
        }
    }
