// Stand-in for the platform's ProcessDesignService: process model lookups (no process models yet).
package com.torneno.suiteapi.process;

public class ProcessDesignService {
  /** The id of each UUID, index-aligned, null for an unknown one. */
  public Long[] getProcessModelIdsByUuids(String[] uuids) {
    return new Long[uuids.length];
  }
}
