// Stand-in for the platform's Base64: serialized objects as Base64 text.
package com.torneno.sharepoint.webpart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class Base64 {

  private Base64() {
  }

  /** The options are not used: the text is always plain Base64 of the serialized object. */
  public static String encodeObject(Serializable object, int options) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    }
    return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  public static Object decodeToObject(String text, String encoding) throws IOException, ClassNotFoundException {
    byte[] bytes = java.util.Base64.getDecoder().decode(text.getBytes(encoding));
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return in.readObject();
    }
  }
}
