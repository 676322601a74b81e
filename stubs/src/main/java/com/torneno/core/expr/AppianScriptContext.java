// Stand-in for the platform's AppianScriptContext: the caller's service context and locale during evaluation.
package com.torneno.core.expr;

import java.util.Locale;

public class AppianScriptContext {
  private final Object serviceContext;
  private final Locale locale;

  public AppianScriptContext(Object serviceContext, Locale locale) {
    this.serviceContext = serviceContext;
    this.locale = locale;
  }

  public Object getServiceContext() {
    return serviceContext;
  }

  public Locale getLocale() {
    return locale;
  }
}
