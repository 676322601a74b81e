// Stand-in for the platform's ServiceContext: the current user's name, locale and time zone.
package com.torneno.services;

import com.torneno.security.auth.SecurityContext;

import java.util.Locale;
import java.util.TimeZone;

public class ServiceContext implements SecurityContext {

  private final String name;

  public ServiceContext(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Locale getLocale() {
    return Locale.US;
  }

  public TimeZone getTimeZone() {
    return TimeZone.getDefault();
  }
}
