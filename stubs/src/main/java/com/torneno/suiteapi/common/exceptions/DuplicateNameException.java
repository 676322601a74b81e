// Stand-in for the platform's DuplicateNameException: a name was registered twice.
package com.torneno.suiteapi.common.exceptions;

public class DuplicateNameException extends Exception {
  private static final long serialVersionUID = 1L;

  public DuplicateNameException(String message) {
    super(message);
  }
}
