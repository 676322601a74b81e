// Stand-in for the platform's Constants: the integer forms of true and false.
package com.torneno.core;

public final class Constants {
  public static final int BOOLEAN_TRUE = 1;
  public static final int BOOLEAN_FALSE = 0;

  private Constants() {
  }
}
