// Stand-in for the platform's ExtendedProcessDesignService: process model descriptors (no process models yet).
package com.torneno.process.design;

import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.process.ProcessModel;

public class ExtendedProcessDesignService {
  /** Descriptors of the given models, or of all when ids is null. */
  public ResultList getProcessModelDescriptors(Long[] ids) {
    return new ResultList(new ProcessModel.Descriptor[0]);
  }
}
