// Stand-in for the platform's ExtendedProcessDesignService: process model descriptors over the settings' processModels.
package com.torneno.process.design;

import com.torneno.suiteapi.common.PlatformData;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.process.ProcessModel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExtendedProcessDesignService {
  /** Descriptors of the given models, index-aligned, or of all when ids is null. */
  public ResultList getProcessModelDescriptors(Long[] ids) {
    Map<Long, ProcessModel.Descriptor> descriptors = new LinkedHashMap<>();
    PlatformData.rows("processModels").forEach(model -> descriptors.put(Long.valueOf(model[0]), new ProcessModel.Descriptor(Long.valueOf(model[0]), model[1])));
    return new ResultList(ids == null ? descriptors.values().toArray(new ProcessModel.Descriptor[0])
        : Arrays.stream(ids).map(descriptors::get).toArray(ProcessModel.Descriptor[]::new));
  }
}
