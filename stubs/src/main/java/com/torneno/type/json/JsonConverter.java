// Stand-in for the platform's JsonConverter: typed values to and from a typed JSON form, over gson.
package com.torneno.type.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.namespace.QName;

/**
 * Every value is written as {"type":"{ns}local","value":storage}: storage is null, a JSON
 * string/number/boolean, an object of typed values (MAP and records), an array of typed values
 * (LIST_OF_VARIANT) or of strings (LIST_OF_STRING), or the QName text (TYPE).
 */
public final class JsonConverter {
  private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

  private JsonConverter() {
  }

  public static String toJson(TypedValue typedValue, JsonContext context) {
    return GSON.toJson(write(Value.fromTypedValue(typedValue)));
  }

  /** Malformed or untyped JSON fails with a RuntimeException. */
  public static TypedValue fromJson(String json, JsonContext context) {
    return (TypedValue) read(JsonParser.parseString(json)).toTypedValue();
  }

  private static JsonElement write(Value value) {
    if (value == null) {
      return JsonNull.INSTANCE;
    }
    JsonObject typed = new JsonObject();
    typed.addProperty("type", value.getType().getQNameAsString());
    typed.add("value", writeStorage(value.getValue()));
    return typed;
  }

  private static JsonElement writeStorage(Object storage) {
    if (storage == null) {
      return JsonNull.INSTANCE;
    } else if (storage instanceof Map) {
      JsonObject object = new JsonObject();
      ((Map<?, ?>) storage).forEach((k, v) -> object.add((String) k, write((Value) v)));
      return object;
    } else if (storage instanceof Value[]) {
      JsonArray array = new JsonArray();
      for (Value item : (Value[]) storage) {
        array.add(write(item));
      }
      return array;
    } else if (storage instanceof String[]) {
      JsonArray array = new JsonArray();
      for (String item : (String[]) storage) {
        array.add(item);
      }
      return array;
    } else if (storage instanceof Number) {
      return new JsonPrimitive((Number) storage);
    } else if (storage instanceof Boolean) {
      return new JsonPrimitive((Boolean) storage);
    }
    return new JsonPrimitive(storage.toString());
  }

  private static Value read(JsonElement json) {
    if (json.isJsonNull()) {
      return null;
    }
    JsonObject typed = json.getAsJsonObject();
    Type type = Type.getType(QName.valueOf(typed.get("type").getAsString()));
    JsonElement storage = typed.get("value");
    return type.valueOf(storage == null || storage.isJsonNull() ? null : readStorage(type, storage));
  }

  private static Object readStorage(Type type, JsonElement json) {
    if (type.equals(Type.STRING)) {
      return json.getAsString();
    } else if (type.equals(Type.INTEGER)) {
      return json.getAsInt();
    } else if (type.equals(Type.DOUBLE)) {
      return json.getAsDouble();
    } else if (type.equals(Type.BOOLEAN)) {
      return json.getAsBoolean();
    } else if (type.equals(Type.TYPE)) {
      return Type.getType(QName.valueOf(json.getAsString()));
    } else if (type.equals(Type.LIST_OF_STRING)) {
      JsonArray array = json.getAsJsonArray();
      String[] items = new String[array.size()];
      for (int i = 0; i < items.length; i++) {
        items[i] = array.get(i).isJsonNull() ? null : array.get(i).getAsString();
      }
      return items;
    } else if (type.equals(Type.LIST_OF_VARIANT)) {
      JsonArray array = json.getAsJsonArray();
      Value[] items = new Value[array.size()];
      for (int i = 0; i < items.length; i++) {
        items[i] = read(array.get(i));
      }
      return items;
    } else if (type.equals(Type.NULL)) {
      return null;
    }
    // MAP and every record type
    Map<String, Value> entries = new LinkedHashMap<>();
    json.getAsJsonObject().entrySet().forEach(e -> entries.put(e.getKey(), read(e.getValue())));
    return ImmutableDictionary.of(entries);
  }
}
