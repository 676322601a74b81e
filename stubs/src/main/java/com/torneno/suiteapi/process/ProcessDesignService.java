// Stand-in for the platform's ProcessDesignService: process model lookups over the settings' processModels.
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.PlatformData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProcessDesignService {
  /** The id of each UUID, index-aligned, null for an unknown one. */
  public Long[] getProcessModelIdsByUuids(String[] uuids) {
    Map<String, Long> ids = new HashMap<>();
    PlatformData.rows("processModels").forEach(model -> ids.put(model[1], Long.valueOf(model[0])));
    return Arrays.stream(uuids).map(ids::get).toArray(Long[]::new);
  }
}
