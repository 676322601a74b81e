// Stand-in for the platform's GenerateProcessModelMonitoringReport: the memory report over the settings' processModels.
package com.torneno.common.monitoring.process;

import com.torneno.common.paging.DataSubsetImpl;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.suiteapi.common.PlatformData;
import com.torneno.suiteapi.common.paging.PagingInfoConverter;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.PagingInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * A report is a map: resultPage, a DataSubset whose rows are {processModelId, name, memoryBytes},
 * and metrics, {processModelCount, totalMemoryBytes} over all the report's models.
 */
public class GenerateProcessModelMonitoringReport {
  public static Value emptyMap() {
    return ImmutableDictionary.emptyValue();
  }

  public static Value convertReportProcessModelIdentifierToId(Value report, Map<String, Long> uuidsToIds) {
    return convertIdentifiers(report, uuid -> Type.INTEGER.valueOf(Math.toIntExact(uuidsToIds.get(uuid))));
  }

  public static Value convertReportProcessModelIdentifierToUuid(Value report, Map<Long, String> idsToUuids) {
    return convertIdentifiers(report, id -> Type.STRING.valueOf(idsToUuids.get(((Number) id).longValue())));
  }

  /** The given models' rows (all models' when none are given), paged with the 1-based startIndex. */
  public Value getReportResultPageMapAndMetrics(PagingInfo pagingInfo, Optional<Long[]> processModelIds) {
    List<Long> allowed = processModelIds.map(Arrays::asList).orElse(null);
    List<TypedValue> rows = new ArrayList<>();
    int totalMemory = 0;
    for (String[] model : PlatformData.rows("processModels")) {
      if (allowed == null || allowed.contains(Long.valueOf(model[0]))) {
        rows.add((TypedValue) FluentDictionary.create()
            .put("processModelId", Type.INTEGER.valueOf(Integer.parseInt(model[0])))
            .put("name", Type.STRING.valueOf(model[2]))
            .put("memoryBytes", Type.INTEGER.valueOf(Integer.parseInt(model[3])))
            .toValue().toTypedValue());
        totalMemory = Math.addExact(totalMemory, Integer.parseInt(model[3]));
      }
    }
    com.torneno.suiteapi.common.paging.PagingInfo page =
        new PagingInfoConverter().convertValueToPagingInfo(Value.fromTypedValue(pagingInfo.toTypedValue()));
    return FluentDictionary.create()
        .put("resultPage", DataSubsetImpl.toCoreValue(new TypedValueDataSubset(page, rows.size(), PlatformData.page(rows, page.getStartIndex() - 1, page.getBatchSize()), new ArrayList<>())))
        .put("metrics", FluentDictionary.create()
            .put("processModelCount", Type.INTEGER.valueOf(rows.size()))
            .put("totalMemoryBytes", Type.INTEGER.valueOf(totalMemory)).toValue())
        .toValue();
  }

  /** The report with each row's processModelId converted; a report without a result page as it is. */
  private static Value convertIdentifiers(Value report, Function<Object, Value> convert) {
    Value page = ((Dictionary) report.getValue()).get("resultPage");
    if (Value.isNull(page)) {
      return report;
    }
    Value[] rows = Arrays.stream((Value[]) ((Dictionary) page.getValue()).getAtKey("data"))
        .map(row -> with(row, "processModelId", convert.apply(((Dictionary) row.getValue()).getAtKey("processModelId"))))
        .toArray(Value[]::new);
    return with(report, "resultPage", with(page, "data", Type.LIST_OF_VARIANT.valueOf(rows)));
  }

  private static Value with(Value dictionary, String key, Value entry) {
    Map<String, Value> entries = new LinkedHashMap<>((ImmutableDictionary) dictionary.getValue());
    entries.put(key, entry);
    return dictionary.getType().valueOf(ImmutableDictionary.of(entries));
  }
}
