/*
 * Feeds three broken bodies to the readResponsePayload of four monitoring handlers and checks the
 * error code each gives back. The bodies are text that is not JSON, a typed empty map with no
 * errorCode entry, and a map whose errorCode string names no code. Every constructor argument is
 * null, so reading a payload must not use those dependencies. Each handler maps the three cases to
 * its own family of codes, except that the summary handler gives no code for a missing one.
 */
package com.torneno.connectedenvironments;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.torneno.connectedenvironments.monitoring.ProcessModelMemoryDataHandler;
import com.torneno.connectedenvironments.queryperformancemonitoring.querydetails.QueryPerformanceMonitorDetailsHandler;
import com.torneno.connectedenvironments.queryperformancemonitoring.querysummary.QueryPerformanceMonitorSummaryHandler;
import com.torneno.connectedenvironments.ruleperformance.RulePerformanceTrendsHandler;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.json.JsonContext;

/** The monitoring responses read an unreadable body, a missing code and an unknown code as their error codes. */
class MonitoringPayloadsTest {

  private static final String UNREADABLE = "not json";
  /**
   * The typed JSON form pairs a {namespace}name type with its value, and the same form is nested
   * for the errorCode string.
   */
  private static final String MISSING = "{\"type\":\"{urn:torneno:types}Map\",\"value\":{}}";
  private static final String UNKNOWN = "{\"type\":\"{urn:torneno:types}Map\",\"value\":{\"errorCode\":"
      + "{\"type\":\"{urn:torneno:types}String\",\"value\":\"NO_SUCH_CODE\"}}}";

  @Test
  void eachResponseMapsTheBrokenBodiesToItsCodes() throws Exception {
    assertCodes(new RulePerformanceTrendsHandler(null, null, null), ErrorCode.RPT_CONNECTED_ENVIRONMENT_CANT_DESERIALIZE,
        ErrorCode.RPT_CONNECTED_ENVIRONMENT_MISSING_ERROR_CODE, ErrorCode.RPT_CONNECTED_ENVIRONMENT_INVALID_ERROR_CODE);
    assertCodes(new ProcessModelMemoryDataHandler(null, null, null, null, null), ErrorCode.PMM_CONNECTED_ENVIRONMENT_CANT_DESERIALIZE,
        ErrorCode.PMM_CONNECTED_ENVIRONMENT_MISSING_ERROR_CODE, ErrorCode.PMM_CONNECTED_ENVIRONMENT_INVALID_ERROR_CODE);
    assertCodes(new QueryPerformanceMonitorDetailsHandler(null, null, null, null), ErrorCode.CONNECTED_ENVIRONMENT_RESPONSE_CANT_DESERIALIZE,
        ErrorCode.CONNECTED_ENVIRONMENT_RESPONSE_MISSING_ERROR_CODE, ErrorCode.CONNECTED_ENVIRONMENT_RESPONSE_INVALID_ERROR_CODE);
    // A summary without an error code is read as a (here empty) result.
    assertCodes(new QueryPerformanceMonitorSummaryHandler(null, null, null, null, null, null),
        ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_SUMMARY_CANT_DESERIALIZE, null,
        ErrorCode.QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_SUMMARY_INVALID_ERROR_CODE);
  }

  /**
   * A null expected code means getErrorCode must return null for that body.
   */
  private static void assertCodes(AdminContextConnectedEnvironmentsHandler<?, ?> handler, ErrorCode unreadable, ErrorCode missing,
      ErrorCode unknown) throws Exception {
    assertEquals(unreadable, read(handler, UNREADABLE));
    assertEquals(missing, read(handler, MISSING));
    assertEquals(unknown, read(handler, UNKNOWN));
  }

  private static ErrorCode read(AdminContextConnectedEnvironmentsHandler<?, ?> handler, String body) throws Exception {
    // Each read gets a fresh JsonContext over a new TypeService.
    return handler.readResponsePayload(
        new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), new JsonContext(new TypeService())).getErrorCode();
  }
}
