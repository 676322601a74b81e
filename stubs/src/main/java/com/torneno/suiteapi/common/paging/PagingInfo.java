// Stand-in for the platform's paging PagingInfo: which slice of a result is asked for.
package com.torneno.suiteapi.common.paging;

public class PagingInfo {
  private final int startIndex;
  private final int batchSize;

  /** A batch size of -1 asks for all. */
  public PagingInfo(int startIndex, int batchSize) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }
}
