// Stand-in for the platform's BundleUtils: resource bundle texts.
package com.torneno.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class BundleUtils {

  private BundleUtils() {
  }

  public static ResourceBundle getBundle(String path, Locale locale) {
    return ResourceBundle.getBundle(path, locale);
  }

  public static String getText(ResourceBundle bundle, String key) {
    return bundle.getString(key);
  }

  public static String getText(ResourceBundle bundle, String key, Object[] args) {
    return MessageFormat.format(bundle.getString(key), args);
  }
}
