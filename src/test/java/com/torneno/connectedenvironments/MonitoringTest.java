/*
 * Calls monitoring functions on environment A that fetch B's query summaries, query details, rule
 * metrics and process model memory, and checks B's data and error codes in the answers. onA sends
 * each expression to A, and column reads one field from the rows of a result page. All tests share
 * one connected pair and run in @Order sequence, because the last one replaces b with a copy whose
 * toggles are off.
 */
package com.torneno.connectedenvironments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** An admin on A reads monitoring data that B computes from its own settings' data. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonitoringTest extends ConnectedPair {


  @BeforeAll
  static void start() throws Exception {
    connect();
  }


  @Test
  @Order(1)
  void querySummariesAreBsFilteredAndPaged() throws Exception {
    // Paging is 1-based: startIndex 1 with batchSize 2 returns B's first two matching queries, 201
    // and 202. totalCount counts all 3 queries that match the Orders filter, not just the page.
    JsonObject result = onA("getQuerySummariesRemote(" + idOfB + ", {\"startIndex\":1,\"batchSize\":2}, {\"recordType\":\"Orders\"})");
    assertEquals(3, result.getAsJsonObject("data").get("totalCount").getAsInt());
    assertEquals("[201,202]", column(result.getAsJsonObject("data"), "queryDetailsId"));
    assertTrue(result.get("captureToggleEnabled").getAsBoolean());
    // Summary failures come back as an errorCode field of the result. Details, rule metrics and
    // memory data instead return an error string.
    assertEquals("QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_SUMMARY_INVALID_INPUT",
        onA("getQuerySummariesRemote(" + idOfB + ", null)").get("errorCode").getAsString());
  }

  @Test
  @Order(2)
  void queryDetailsAreBuiltOnAFromBsParameters() throws Exception {
    JsonObject details = onA("getQueryDetailsRemote(" + idOfB + ", 201, \"GRID\")").getAsJsonObject("value");
    assertEquals("GRID", details.get("querySource").getAsString());
    assertEquals("[\"id\",\"total\",\"customer\"]", details.get("fields").toString());
    assertEquals("AppianRuntimeException: QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_DETAILS_INVALID_INPUT",
        onA("getQueryDetailsRemote(" + idOfB + ", null, \"GRID\")").get("error").getAsString());
  }

  @Test
  @Order(3)
  void ruleMetricsAreBsForTheQueriedPage() throws Exception {
    // startIndex 2 with batchSize 2 skips B's first rule and returns its second and third of 4,
    // and the page echoes the startIndex it was given.
    JsonObject page = onA("queryRuleMetricsRemote({\"pagingInfo\":{\"startIndex\":2,\"batchSize\":2}}, " + idOfB + ")");
    assertEquals(2, page.get("startIndex").getAsInt());
    assertEquals(4, page.get("totalCount").getAsInt());
    assertEquals("[\"rule_b_discount\",\"rule_b_ship\"]", column(page, "ruleName"));
    // A pagingInfo that is a string instead of an object fails with the invalid-response code,
    // given as an error string that carries the exception name.
    assertEquals("AppianRuntimeException: RPT_CONNECTED_ENVIRONMENT_INVALID_RESPONSE",
        onA("queryRuleMetricsRemote({\"pagingInfo\":\"x\"}, " + idOfB + ")").get("error").getAsString());
  }

  @Test
  @Order(4)
  void processModelMemoryIsBsReportUnderAsIds() throws Exception {
    JsonObject page = onA("connectedenvironments_getProcessModelMemoryData({\"startIndex\":1,\"batchSize\":10}, null, " + idOfB + ")")
        .getAsJsonObject("resultPage");
    // A's models 1 to 3 share UUIDs with B's 11, 12 and 16; A's model 4 is not on B.
    assertEquals("[1,2,3]", column(page, "processModelId"));
    assertEquals("[73400320,20971520,3145728]", column(page, "memoryBytes"));
    // A shows no models of application 99, so the unknown environment 999 is not asked.
    assertEquals("{}", onA("connectedenvironments_getProcessModelMemoryData({\"startIndex\":1,\"batchSize\":10}, 99, 999)").toString());
  }

  @Test
  @Order(5)
  void bWithItsTogglesOffAnswersTheirErrorCodes() throws Exception {
    // B is closed and started again, so this test must stay last: any test ordered after it would
    // meet B with both toggles off.
    b.close();
    // The new B gets the dataFolder setting of the old one, with the query performance monitoring
    // and process memory toggles set to false.
    b = new EnvironmentProcess("environment-b.properties", "dataFolder", b.settings.getProperty("dataFolder"),
        "toggle.queryPerformanceMonitoringConnectedEnvironments", "false", "toggle.processMemoryCalc", "false");
    assertEquals("QUERY_PERFORMANCE_MONITOR_CONNECTED_ENVIRONMENT_DISABLED",
        onA("getQuerySummariesRemote(" + idOfB + ", {\"startIndex\":1,\"batchSize\":2})").get("errorCode").getAsString());
    assertEquals("AppianRuntimeException: PMM_CONNECTED_ENVIRONMENT_PROCESSMEMORYCALC_DISABLED",
        onA("connectedenvironments_getProcessModelMemoryData({\"startIndex\":1,\"batchSize\":10}, null, " + idOfB + ")").get("error").getAsString());
  }

  private static JsonObject onA(String command) throws Exception {
    return a.call(command).getAsJsonObject();
  }

  /** One field of every row of a page, as a JSON array. */
  private static String column(JsonObject page, String field) {
    JsonArray values = new JsonArray();
    // Rows keep their page order, and a row without the field adds JSON null, so the string always
    // has one entry per row.
    page.getAsJsonArray("data").forEach(row -> values.add(row.getAsJsonObject().get(field)));
    return values.toString();
  }
}
