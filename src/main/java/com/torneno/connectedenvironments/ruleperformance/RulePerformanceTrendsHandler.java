/*
 * Connected environments handler for the rule performance trends feature, covering both sides of
 * one exchange. On the receiving side, readRequestPayload parses an incoming request and
 * createResponsePayload runs its query against the rule execution xray service. On the calling
 * side, readResponsePayload parses what the remote environment sent back. The feature name serves
 * as both base path and sole capability, and the inherited typeService drives the JAXB conversion
 * of the query.
 */
package com.torneno.connectedenvironments.ruleperformance;

import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.connectedenvironments.AdminContextConnectedEnvironmentsHandler;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.ServerAPI;
import com.torneno.record.data.query.PagingInfoUtilities;
import com.torneno.rules.xray.RuleExecutionXrayService;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.json.JsonContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RulePerformanceTrendsHandler extends AdminContextConnectedEnvironmentsHandler<RulePerformanceTrendsRequest, RulePerformanceTrendsResponse> {
    static final String FEATURE_NAME = "ruleperformancetrends";
    private static final Logger LOG = Logger.getLogger(RulePerformanceTrendsHandler.class);

    private final RuleExecutionXrayService ruleExecutionXrayService;

    public RulePerformanceTrendsHandler(final ConnectedEnvironmentsService connectedEnvironmentsService,
            final TypeService typeService,
            final RuleExecutionXrayService ruleExecutionXrayService) {
        super(connectedEnvironmentsService, typeService);
        this.ruleExecutionXrayService = ruleExecutionXrayService;
    }

    @Override
    public String getBasePath() {
        return FEATURE_NAME;
    }

    /**
     * Always reports the feature as enabled; no setting is consulted.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String[] getCapabilities() {
        return new String[] { FEATURE_NAME };
    }

    @Override
    public RulePerformanceTrendsRequest readRequestPayload(final InputStream inputStream, final TypeService typeService) throws IOException, JaxbConversionException {
        return RulePerformanceTrendsRequest.readRequestPayload(inputStream, getJsonContext(typeService));
    }

    @Override
    public RulePerformanceTrendsResponse readResponsePayload(final InputStream inputStream, final JsonContext jsonContext) throws IOException {
        return RulePerformanceTrendsResponse.readResponsePayload(inputStream, jsonContext);
    }

    @Override
    public RulePerformanceTrendsResponse createResponsePayload(final RulePerformanceTrendsRequest rulePerformanceTrendsRequest) {
        // The query arrives as a portable Value and is turned into a TypedValue, then into a
        // TypedValueQuery; a conversion failure becomes a CANT_DESERIALIZE error response instead
        // of an exception.
        final TypedValue queryTv = ServerAPI.valueToTypedValue(rulePerformanceTrendsRequest.getQuery());
        final TypedValueQuery query;
        try {
            query = (TypedValueQuery) JaxbConverter.toObject(queryTv, TypedValueQuery.class, typeService);
        } catch (final JaxbConversionException e) {
            return new RulePerformanceTrendsResponse(ErrorCode.RPT_CONNECTED_ENVIRONMENT_CANT_DESERIALIZE);
        }
        final TypedValueDataSubset result = queryRuleMetricService(query);
        // The data subset is converted back to a core Value so it can travel in the response
        // payload.
        final Value resultValue = DataSubsetImpl.toCoreValue(result);
        return new RulePerformanceTrendsResponse(resultValue);
    }

    /**
     * Runs the query with paging info converted by internalizePagingInfo, then rebuilds the subset
     * with the caller's original paging info, the service's total count and data, and an empty
     * list as the last argument.
     */
    private TypedValueDataSubset queryRuleMetricService(final TypedValueQuery query) {
        PagingInfo pagingInfo = query.getPagingInfo();
        Query<TypedValue> q = TypedValueQuery.builder(query).page(PagingInfoUtilities.internalizePagingInfo(pagingInfo)).build();
        TypedValueDataSubset result = ruleExecutionXrayService.query(q);
        return new TypedValueDataSubset(pagingInfo, result.getTotalCount(), result.getData(), new ArrayList<>());
    }

    @Override
    public JsonContext getJsonContext(final TypeService typeService) {
        return new JsonContext(typeService).alwaysAddRecordTypeInformation();
    }

    @Override
    public Logger getLog() {
        return LOG;
    }

    @Override
    public ErrorCode getInvalidResponseErrorCode() {
        // Error code reported when a response from the remote environment cannot be used.
        return ErrorCode.RPT_CONNECTED_ENVIRONMENT_INVALID_RESPONSE;
    }
}
