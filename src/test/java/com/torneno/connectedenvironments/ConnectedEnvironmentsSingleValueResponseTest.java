/*
 * Checks that a single-value response survives being written to bytes and read back through the
 * same JSON context. It does this twice: once with a dictionary value and once with only an error
 * code. The helper roundTrip passes the output of serializeTo straight into the static
 * readResponsePayload, so each assertion compares the response that was built with the one that
 * was read.
 */
package com.torneno.connectedenvironments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.json.JsonContext;

class ConnectedEnvironmentsSingleValueResponseTest {

  /**
   * One JsonContext, backed by a fresh TypeService, serves both writing and reading, so both
   * directions resolve types the same way.
   */
  private final JsonContext json = new JsonContext(new TypeService());

  @Test
  void valueAndErrorCodeReadBackAsWritten() throws Exception {
    Value value = FluentDictionary.create()
        .put("name", Type.STRING.valueOf("B"))
        .put("count", Type.INTEGER.valueOf(2))
        .put("enabled", Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE))
        .toValue();
    ConnectedEnvironmentsSingleValueResponse withValue = roundTrip(new ConnectedEnvironmentsSingleValueResponse(value));
    assertEquals(value, withValue.getValue());
    // A response built from a value carries no error code after the round trip.
    assertNull(withValue.getErrorCode());

    ErrorCode code = ErrorCode.RPT_CONNECTED_ENVIRONMENT_INVALID_RESPONSE;
    // The error-code constructor is checked on its own, and only the code is compared.
    assertEquals(code, roundTrip(new ConnectedEnvironmentsSingleValueResponse(code)).getErrorCode());
  }

  private ConnectedEnvironmentsSingleValueResponse roundTrip(ConnectedEnvironmentsSingleValueResponse response) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    response.serializeTo(out, json);
    return ConnectedEnvironmentsSingleValueResponse.readResponsePayload(new ByteArrayInputStream(out.toByteArray()), json);
  }
}
