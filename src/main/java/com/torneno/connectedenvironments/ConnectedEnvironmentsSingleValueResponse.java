/*
 * Carries either a single Value or an ErrorCode for a connected-environment response. It is read
 * from a JSON stream by readResponsePayload and exposed through getValueMap as a two-entry map of
 * error code and value.
 */
package com.torneno.connectedenvironments;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.json.JsonContext;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ConnectedEnvironmentsSingleValueResponse extends ConnectedEnvironmentsResponsePayload {

  public static final String VALUE_KEY = "value";

  private final Value value;
  private final ErrorCode errorCode;

  public ConnectedEnvironmentsSingleValueResponse(Value value) {
    this(value, null);
  }

  public ConnectedEnvironmentsSingleValueResponse(ErrorCode errorCode) {
    this(null, errorCode);
  }

  public ConnectedEnvironmentsSingleValueResponse(Value value, ErrorCode errorCode) {
    this.value = value;
    this.errorCode = errorCode;
  }

  /**
   * A dictionary that cannot be deserialized gives a CANT_DESERIALIZE error. A missing or null
   * value entry takes the error code from the dictionary. Otherwise the result holds only the
   * value, and any error code sent alongside it is dropped.
   */
  public static ConnectedEnvironmentsSingleValueResponse readResponsePayload(InputStream inputStream, JsonContext jsonContext) throws IOException {
    Map<String, Value> dictionary = deserializeFrom(inputStream, jsonContext);
    if (dictionary == null) {
      return new ConnectedEnvironmentsSingleValueResponse(ErrorCode.CONNECTED_ENVIRONMENT_RESPONSE_CANT_DESERIALIZE);
    }
    
    Value value = dictionary.get(VALUE_KEY);
    return Value.isNull(value) ? new ConnectedEnvironmentsSingleValueResponse(getResponseErrorCode(dictionary.get(ERROR_CODE_KEY)))
        : new ConnectedEnvironmentsSingleValueResponse(value);
  }

  @Override
  public Map<String, Value> getValueMap() {
    // ImmutableMap rejects null values, so an absent error code or value is stored as Type.NULL's
    // null value; the error code is written as its toString text.
    return ImmutableMap.of(
        ERROR_CODE_KEY, errorCode == null ? Type.NULL.nullValue() : Type.STRING.valueOf(errorCode.toString()),
        VALUE_KEY, value == null ? Type.NULL.nullValue() : value
    );
  }

  @Override
  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public Value getValue() {
    return value;
  }

}
