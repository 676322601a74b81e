/*
 * Answers query-details requests sent from another connected environment and reads the replies to
 * requests sent from here. createResponsePayload is the serving step. It checks the feature
 * toggle, validates the request and loads the stored query parameters for the given id, with a
 * separate error code for each failure. The read methods deserialize request and response JSON
 * with a JsonContext built from the type service. The base path and the single capability both use
 * the same feature name.
 */
package com.torneno.connectedenvironments.queryperformancemonitoring.querydetails;

import com.torneno.common.xml.JaxbConversionException;
import com.torneno.connectedenvironments.AdminContextConnectedEnvironmentsHandler;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsSingleValueResponse;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfiguration;
import com.torneno.record.queryperformancemonitor.service.RecordQueryDetailsService;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.json.JsonContext;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class QueryPerformanceMonitorDetailsHandler
    extends
    AdminContextConnectedEnvironmentsHandler<QueryPerformanceMonitorDetailsRequest, ConnectedEnvironmentsSingleValueResponse> {

  private static final Logger LOG = Logger.getLogger(QueryPerformanceMonitorDetailsHandler.class);
  /**
   * Used as both the base path and the only capability, so the two always match.
   */
  private static final String FEATURE_NAME = "queryPerformanceMonitorDetail";

  private final RecordQueryDetailsService recordQueryDetailsService;

  private final QueryPerformanceMonitorToggleConfiguration queryPerformanceMonitorToggleConfiguration;

  public QueryPerformanceMonitorDetailsHandler(
      ConnectedEnvironmentsService connectedEnvironmentsService,
      TypeService typeService,
      RecordQueryDetailsService recordQueryDetailsService,
      QueryPerformanceMonitorToggleConfiguration queryPerformanceMonitorToggleConfiguration) {
    super(connectedEnvironmentsService, typeService);
    this.recordQueryDetailsService = recordQueryDetailsService;
    this.queryPerformanceMonitorToggleConfiguration = queryPerformanceMonitorToggleConfiguration;
  }

  @Override
  public ConnectedEnvironmentsSingleValueResponse createResponsePayload(
      QueryPerformanceMonitorDetailsRequest request) {
    // The toggle is checked first, so a disabled feature returns the disabled code even when the
    // request itself is null.
    if (!queryPerformanceMonitorToggleConfiguration.isQueryPerformanceMonitoringConnectedEnvironmentsEnabled()) {
      return new ConnectedEnvironmentsSingleValueResponse(ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_DISABLED);
    }

    if (request == null) {
      LOG.error("Unable to handle incoming Query Performance Monitor Details Request: request was null");
      return null;
    }

    try {
      // getQueryDetailsId yields null for a missing or null-valued id, which ends at the
      // invalid-input code instead of an exception.
      Long queryDetailsId = request.getQueryDetailsId();

      if (queryDetailsId == null) {
        return new ConnectedEnvironmentsSingleValueResponse(ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_DETAILS_INVALID_INPUT);
      }

      // The parameters map is sent back as is; the requesting side builds the full details map
      // from it.
      Value recordQueryDetailsValueMap = recordQueryDetailsService.getQueryParametersMap(queryDetailsId);

      return new ConnectedEnvironmentsSingleValueResponse(recordQueryDetailsValueMap);

    } catch (Throwable e) {
      // Catching Throwable turns any failure in the lookup, including a value that can't be read
      // as a long, into the query-failure code.
      LOG.error("Unable to handle incoming Query Performance Monitor Details Request", e);
      return new ConnectedEnvironmentsSingleValueResponse(ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_DETAILS_QUERY_FAILURE);
    }
  }

  @Override
  public ConnectedEnvironmentsSingleValueResponse readResponsePayload(
      InputStream inputStream, JsonContext jsonContext) throws IOException {
    // Builds its own context from typeService through getJsonContext rather than using the
    // jsonContext argument.
    return ConnectedEnvironmentsSingleValueResponse.readResponsePayload(
        inputStream, getJsonContext(typeService));
  }

  @Override
  public QueryPerformanceMonitorDetailsRequest readRequestPayload(
      InputStream inputStream, TypeService typeService) throws IOException, JaxbConversionException {
    return QueryPerformanceMonitorDetailsRequest.readRequestPayload(inputStream, getJsonContext(typeService));
  }

  @Override
  public JsonContext getJsonContext(TypeService typeService) {
    return new JsonContext(typeService);
  }

  @Override
  public Logger getLog() {
    return LOG;
  }

  @Override
  public ErrorCode getInvalidResponseErrorCode() {
    // Separate from the invalid-input and query-failure codes that createResponsePayload returns.
    return ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_DETAILS_INVALID_RESPONSE;
  }

  @Override
  public String getBasePath() {
    return FEATURE_NAME;
  }

  @Override
  public boolean isEnabled() {
    // Per-request enablement is decided by the toggle inside createResponsePayload, not here.
    return true;
  }

  @Override
  public String[] getCapabilities() {
    return new String[] { FEATURE_NAME };
  }
}
