// Stand-in for the platform's ResultPageWithIdentifiers: one page of query results.
package com.torneno.ag;

public class ResultPageWithIdentifiers {

  private final Object[] results;

  public ResultPageWithIdentifiers(Object[] results) {
    this.results = results;
  }

  public Object[] getResults() {
    return results;
  }
}
