/*
 * Expression function that fetches every connection request from the admin service and returns
 * them as a dictionary of three lists: outgoing, incoming and established. A request whose status
 * is enabled, disabled or deleted goes into the established list whatever its stored type. Every
 * other request is grouped by its type string. Each list is converted to a Value through
 * ConnectedEnvironmentsCdtUtils.
 */
package com.torneno.connectedenvironments.functions;

import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.type.cdt.ConnectedEnvironmentRequestDto;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Get all the {@link ConnectedEnvironmentRequest}s, grouped into outgoing, incoming and established requests.
 */
public class GetConnectEnvironmentRequestsFunction extends Function {

    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "connectedenvironments_getConnectionRequests";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    /**
     * These three constants are the keys of the returned dictionary.
     */
    public static final String OUTGOING_REQUESTS = "outgoingRequests";
    public static final String INCOMING_REQUESTS = "incomingRequests";
    public static final String ESTABLISHED_CONNECTION_REQUESTS = "establishedConnectionRequests";
    /**
     * Status strings that mark a request as an established connection. The static block at the end
     * of the class fills this set.
     */
    private static final Set<String> ESTABLISHED_CONNECTIONS_STATUSES;

    /**
     * Transient, so it is not serialized with the function. It is set only through the
     * constructor.
     */
    private transient ConnectedEnvironmentsAdminService connectedEnvironmentsService;

    public GetConnectEnvironmentRequestsFunction(ConnectedEnvironmentsAdminService connectedEnvironmentsService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context)
            throws ScriptException {
        // get the requests
        List<ConnectedEnvironmentRequestDto> requests = connectedEnvironmentsService.getRequests();

        // split the requests by request type
        List<ConnectedEnvironmentRequestDto> outgoingRequests = getRequestsOfType(requests,
                ConnectedEnvironmentRequest.RequestType.OUTGOING);
        List<ConnectedEnvironmentRequestDto> incomingRequests = getRequestsOfType(requests,
                ConnectedEnvironmentRequest.RequestType.INCOMING);
        List<ConnectedEnvironmentRequestDto> establishedConnectionRequests = getRequestsOfType(requests,
                ConnectedEnvironmentRequest.RequestType.ESTABLISHED);
        // return result
        return FluentDictionary.create()
                .put(OUTGOING_REQUESTS, ConnectedEnvironmentsCdtUtils.cdtListToValue(outgoingRequests))
                .put(INCOMING_REQUESTS, ConnectedEnvironmentsCdtUtils.cdtListToValue(incomingRequests))
                .put(ESTABLISHED_CONNECTION_REQUESTS,
                        ConnectedEnvironmentsCdtUtils.cdtListToValue(establishedConnectionRequests))
                .toValue();
    }

    /**
     * Example: an INCOMING request with status DISABLED is treated as ESTABLISHED, so it appears
     * only in the established list and not in the incoming one.
     */
    private List<ConnectedEnvironmentRequestDto> getRequestsOfType(List<ConnectedEnvironmentRequestDto> requests,
            ConnectedEnvironmentRequest.RequestType requestType) {
        // Keeps the service's order within each group. The full list is scanned once per group.
        // A request with an established connection's status belongs to the established group
        // whatever its type.
        return requests.stream()
                .filter(req -> checkRequestType(ESTABLISHED_CONNECTIONS_STATUSES.contains(req.getStatus())
                        ? ConnectedEnvironmentRequest.RequestType.ESTABLISHED.toString() : req.getRequestType(), requestType))
                .collect(Collectors.toList());
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a type string that matches no RequestType
     * constant, and NullPointerException for a null string. Either exception ends the whole
     * evaluation.
     */
    private boolean checkRequestType(String stringType, ConnectedEnvironmentRequest.RequestType requestType) {
        return requestType.equals(ConnectedEnvironmentRequest.RequestType.valueOf(stringType));
    }

    static {
        // Statuses are stored as their enum toString values so they can be compared with each
        // DTO's string status.
        ESTABLISHED_CONNECTIONS_STATUSES = new HashSet<>(Arrays.asList(
                ConnectedEnvironmentRequest.Status.ENABLED.toString(),
                ConnectedEnvironmentRequest.Status.DISABLED.toString(),
                ConnectedEnvironmentRequest.Status.DELETED.toString()
        ));
    }
}
