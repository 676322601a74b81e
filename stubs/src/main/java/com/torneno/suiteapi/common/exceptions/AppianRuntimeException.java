// Stand-in for the platform's AppianRuntimeException: an unchecked failure carrying an ErrorCode.
package com.torneno.suiteapi.common.exceptions;

public class AppianRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final ErrorCode errorCode;

  public AppianRuntimeException(ErrorCode errorCode) {
    super(String.valueOf(errorCode));
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
