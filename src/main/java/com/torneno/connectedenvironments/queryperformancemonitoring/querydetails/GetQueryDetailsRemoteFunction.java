/*
 * Expression function that fetches the details of a recorded query from another connected
 * environment. It takes three positional arguments: environment id, query details id and query
 * source. It sends only the id through the details handler and converts the query parameters that
 * come back. It then rebuilds the details map locally through RecordQueryDetailsService using the
 * source. The result is a map holding the remote error code and that locally built map, and the
 * work runs inside a debug tracing span.
 */
package com.torneno.connectedenvironments.queryperformancemonitoring.querydetails;

import com.torneno.common.query.RecordQuerySource;
import com.torneno.connectedenvironments.ConnectedEnvironmentsResponsePayload;
import com.torneno.connectedenvironments.ConnectedEnvironmentsSingleValueResponse;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.queryperformancemonitor.service.QueryParametersValueConverter;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsService;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class GetQueryDetailsRemoteFunction extends Function {

  public static final String FN_NAME = "getQueryDetailsRemote";

  /**
   * This id in the SYS domain is the key under which the supplier bean registers the function.
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final long serialVersionUID = 1L;

  /**
   * The order matches the positional indexes read in eval: 0 is the environment, 1 the details id,
   * 2 the query source.
   */
  private static final String[] KEYWORDS = {"environmentId", "queryDetailsId", "querySource"};

  /**
   * Marked transient so that Java serialization of the function skips these service references.
   */
  private final transient QueryPerformanceMonitorDetailsHandler queryPerformanceMonitorDetailsHandler;
  private final transient RecordQueryDetailsService queryDetailsService;
  private final transient QueryParametersValueConverter converter;
  private final transient SafeTracer tracer;

  public GetQueryDetailsRemoteFunction(QueryPerformanceMonitorDetailsHandler queryPerformanceMonitorDetailsHandler, RecordQueryDetailsService queryDetailsService, QueryParametersValueConverter converter, SafeTracer tracer) {
      this.queryPerformanceMonitorDetailsHandler = queryPerformanceMonitorDetailsHandler;
      this.queryDetailsService = queryDetailsService;
      this.converter = converter;
      this.tracer = tracer;
      setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Both bounds are 3, and the indexed reads below depend on exactly three arguments.
    check(value, 3, 3);
    final Long environmentId = value[0].longValue();
    final Value queryDetailsId = value[1];
    final Value querySource = value[2];

    // Only the details id travels to the remote environment; the query source stays local and is
    // used once the response returns.
    final QueryPerformanceMonitorDetailsRequest request =
            new QueryPerformanceMonitorDetailsRequest(queryDetailsId);

    try (final CloseableSpan span = tracer.createDebugCloseableSpan("GetQueryDetailsRemoteFunction#eval")) {
      // The source is resolved from its string form inside the span, so an invalid source name
      // fails before any remote request is sent.
      final RecordQuerySource recordQuerySource = RecordQuerySource.getRecordQuerySource(querySource.getValue().toString());
      final ConnectedEnvironmentsSingleValueResponse response = queryPerformanceMonitorDetailsHandler
              .sendRequest(environmentId, request);

      final Map<String, Value> valueMap = response.getValueMap();
      // Under VALUE_KEY the remote handler places the parameters map from getQueryParametersMap.
      final Value<ImmutableDictionary> queryParamsValue = valueMap.get(ConnectedEnvironmentsSingleValueResponse.VALUE_KEY);
      // The details id is reparsed from its string form, for example "42" becomes 42L; a
      // non-numeric value throws NumberFormatException.
      final Value<ImmutableDictionary> queryDetailsMap = queryDetailsService.getQueryDetailsMapFromParams(converter.fromValue(queryParamsValue, context),
              recordQuerySource,
              Long.valueOf(queryDetailsId.getValue().toString()));

      // The remote error code is passed through unchanged, but the value is replaced by the
      // locally built details map. ImmutableMap.of rejects null entries.
      return Type.MAP.valueOf(ImmutableDictionary.of(ImmutableMap.of(
              ConnectedEnvironmentsResponsePayload.ERROR_CODE_KEY, valueMap.get(ConnectedEnvironmentsResponsePayload.ERROR_CODE_KEY),
              ConnectedEnvironmentsSingleValueResponse.VALUE_KEY, queryDetailsMap
      )));
    }
  }
}
