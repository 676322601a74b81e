// Stand-in for the platform's ConfigurationFactory: the environment's settings file and the configurations over it.
package com.torneno.suite.cfg;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public final class ConfigurationFactory {

  private static final Properties SETTINGS = new Properties();

  private ConfigurationFactory() {
  }

  /** Loads the settings (a .properties file); called once at start. */
  public static void load(String path) throws IOException {
    try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
      SETTINGS.load(reader);
    }
  }

  public static String getSetting(String key) {
    return SETTINGS.getProperty(key);
  }

  public static String getSetting(String key, String defaultValue) {
    return SETTINGS.getProperty(key, defaultValue);
  }

  /** True when the setting is "true"; false when it is absent or anything else. */
  public static boolean isSettingOn(String key) {
    return Boolean.parseBoolean(getSetting(key, "false").trim());
  }

  /** A configuration class with a no-arg constructor whose getters read the settings. */
  public static <T> T getConfiguration(Class<T> type) {
    try {
      return type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("No configuration " + type.getName(), e);
    }
  }
}
