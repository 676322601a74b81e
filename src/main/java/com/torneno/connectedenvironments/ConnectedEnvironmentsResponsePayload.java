package com.torneno.connectedenvironments;

import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.AppianErrorCode;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Base class for Connected Environments Response Payloads.
 */
public abstract class ConnectedEnvironmentsResponsePayload extends
    ConnectedEnvironmentsPayload {

  /**
   * @return the error code, if applicable, of this response.
   */
  protected abstract ErrorCode getErrorCode();

  // The key in the serialized value which indicates the error code (if any).
  public static final String ERROR_CODE_KEY = "errorCode";

  /**
   * A null value maps to the missing-code constant. Otherwise the value's string form is looked
   * up, and a null or non-ErrorCode result maps to the invalid-code constant. Never returns null.
   */
  protected static ErrorCode getResponseErrorCode(Value errorCodeValue) {
    ErrorCode errorCode;
    // Return missing error code
    if (Value.isNull(errorCodeValue)) {
      errorCode = ErrorCode.CONNECTED_ENVIRONMENT_RESPONSE_MISSING_ERROR_CODE;
    } else {
      AppianErrorCode appianErrorCode = AppianErrorCode.toErrorCode(
          errorCodeValue.getValue().toString());
      // Return invalid error code
      if (!(appianErrorCode instanceof ErrorCode)) {
        errorCode = ErrorCode.CONNECTED_ENVIRONMENT_RESPONSE_INVALID_ERROR_CODE;
      } else {
        errorCode = (ErrorCode) appianErrorCode;
      }
    }
    return errorCode;
  }
}
