// Stand-in for the platform's JaxbConversionException: a typed value could not be bound to a Java object.
package com.torneno.common.xml;

public class JaxbConversionException extends Exception {
  public JaxbConversionException(String message) {
    super(message);
  }
}
