// Stand-in for the platform's AppianErrorCode: an error code that can be read back from its text.
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public interface AppianErrorCode {
  /** The code whose toString() is {@code text}, or null when there is none. */
  static AppianErrorCode toErrorCode(String text) {
    for (ErrorCode code : ErrorCode.values()) {
      if (code.toString().equals(text)) {
        return code;
      }
    }
    return null;
  }
}
