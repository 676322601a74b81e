/*
 * Shortens a base URL for display. When the parsed path is exactly "/suite", it rebuilds the URL
 * from scheme, host and, if one is given, port. Everything else, and any string that fails to
 * parse, is returned as the original value.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;

/**
 * Formats a base URL address for display in the UI.
 */
public class ConnectedEnvironmentsFormatUrlForDisplayFunction extends Function {

    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "connectedenvironments_formatUrl";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final String SUITE_PATH = "/suite";
    private static final String SCHEME_SEPARATOR = "://";

    /**
     * @param value - String representing a full url
     * @example connectedenvironments_formatUrl("https://host/suite") = "https://host"
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);
        String url = (String) Type.STRING.castStorage(value[0], context);
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            String path = uriBuilder.getPath();
            if (SUITE_PATH.equals(path)) {
                StringBuilder formattedUrlBuilder = new StringBuilder();

                formattedUrlBuilder.append(uriBuilder.getScheme())
                        .append(SCHEME_SEPARATOR)
                        .append(uriBuilder.getHost());
                if (uriBuilder.getPort() != -1) {
                    formattedUrlBuilder.append(':').append(uriBuilder.getPort());
                }

                return Type.STRING.valueOf(formattedUrlBuilder.toString());
            }

        } catch (URISyntaxException e) {
            // An unparseable string is passed through as the original Value rather than raising an
            // error.
            return value[0];
        }

        return value[0];
    }
}
