// Stand-in for the platform's ResultList: the results of a service call, an array of the result type.
package com.torneno.suiteapi.common;

public class ResultList {
  private final Object results;

  public ResultList(Object results) {
    this.results = results;
  }

  public Object getResults() {
    return results;
  }
}
