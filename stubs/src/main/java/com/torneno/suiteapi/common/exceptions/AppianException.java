// Stand-in for the platform's AppianException: a checked failure carrying an ErrorCode.
package com.torneno.suiteapi.common.exceptions;

public class AppianException extends Exception {
  private static final long serialVersionUID = 1L;

  private final ErrorCode errorCode;

  public AppianException(ErrorCode errorCode) {
    super(String.valueOf(errorCode));
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
