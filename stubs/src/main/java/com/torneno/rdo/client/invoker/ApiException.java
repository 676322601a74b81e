// Stand-in for the platform's ApiException: a remote design object service call failed.
package com.torneno.rdo.client.invoker;

public class ApiException extends Exception {
  private static final long serialVersionUID = 1L;

  public ApiException(String message) {
    super(message);
  }
}
