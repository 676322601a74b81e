package com.torneno.connectedenvironments;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.json.JsonContext;
import com.torneno.type.json.JsonConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Base class for Connected Environments Payloads. Supplies ability to encode and decode MAP
 * serialized TypedValues into streams to be transmitted over servlet.
 */
public abstract class ConnectedEnvironmentsPayload {

  private final static Logger LOG = Logger
      .getLogger(ConnectedEnvironmentsPayload.class);

  /**
   * Convert payload values into a map.
   */
  public abstract Map<String, Value> getValueMap();

  /**
   * Given an OutputStream, write a JSON serialized form of the data there.
   *
   * @param outputStream the stream to write that data to.
   * @param jsonContext  jsonContext
   */
  public void serializeTo(OutputStream outputStream, JsonContext jsonContext)
      throws IOException {
    Map<String, Value> valueMap = getValueMap();
    // The map is wrapped as a MAP TypedValue so deserializeFrom on the other side can read it
    // back.
    TypedValue typedValueMap = (TypedValue) Type.MAP
        .toTypedValue(ImmutableDictionary.of(valueMap));
    IOUtils.write(JsonConverter.toJson(typedValueMap,
        jsonContext),
        outputStream);
    // Flushes so all bytes reach the stream before the caller moves on or sends it.
    outputStream.flush();
  }

  /**
   * Given an InputStream, read a JSON serialized value map from it.
   *
   * @param inputStream the stream containing the json data to read in
   * @param jsonContext jsonContext
   * @return the value map represented by the input stream, or null if it cannot be decoded.
   */
  public static Map<String, Value> deserializeFrom(
      InputStream inputStream,
      JsonContext jsonContext
  )
      throws IOException {
    // Reads the whole body into memory. IOException from reading propagates and is not turned into
    // null.
    String body = IOUtils.toString(inputStream);
    try {
      TypedValue typedValue = JsonConverter.fromJson(body,
          jsonContext);
      // Any RuntimeException, including malformed JSON or a non-MAP value failing the cast, is
      // logged and yields null.
      return (ImmutableDictionary) Type.MAP.fromTypedValueStorage(typedValue.getValue());
    } catch (RuntimeException e) {
      LOG.error("Unable to decode JSON response", e);
      return null;
    }
  }
}
