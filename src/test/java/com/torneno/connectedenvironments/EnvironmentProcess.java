/*
 * Each instance loads a settings file from stubs/, points dataFolder at a new temporary directory,
 * applies overrides, stores the result there as settings.properties and starts the Launcher on it
 * in a separate JVM. The constructor blocks until the first stdout line, which must start with
 * "ready". call then writes one command line and parses one stdout line as JSON, so commands and
 * results stay paired only while each command prints exactly one line. stderr goes to console.log
 * in the data folder and is quoted if startup fails.
 */
package com.torneno.connectedenvironments;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Starts a launcher process from one of the settings files in stubs/, with a fresh data folder, and
 * sends it typed commands.
 */
public class EnvironmentProcess implements AutoCloseable {

  private final Process process;
  private final PrintWriter commands;
  private final BufferedReader results;
  public final Path dataFolder;
  public final Properties settings = new Properties();

  public EnvironmentProcess(String settingsFile, String... overrides) throws IOException {
    try (java.io.Reader reader = Files.newBufferedReader(Paths.get("stubs", settingsFile))) {
      settings.load(reader);
    }
    dataFolder = Files.createTempDirectory("env");
    settings.setProperty("dataFolder", dataFolder.toString());
    // Overrides are read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
    // on the last key. Because dataFolder is set before the overrides, an override can replace it,
    // which FeaturesTest uses to restart B on its old data.
    for (int i = 0; i < overrides.length; i += 2) {
      settings.setProperty(overrides[i], overrides[i + 1]);
    }
    Path settingsPath = dataFolder.resolve("settings.properties");
    try (java.io.Writer writer = Files.newBufferedWriter(settingsPath)) {
      settings.store(writer, null);
    }
    // Compiled classes come first, then the dependency classpath read from target/classpath.txt,
    // which must exist.
    String classpath = "target/classes" + java.io.File.pathSeparator
        + new String(Files.readAllBytes(Paths.get("target", "classpath.txt")), StandardCharsets.UTF_8).trim();
    // Runs the java executable of the JVM that runs the tests.
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", classpath, "com.torneno.suite.Launcher", settingsPath.toString()));
    process = new ProcessBuilder(command)
        .redirectError(dataFolder.resolve("console.log").toFile())
        .start();
    // Autoflush pushes each println to the launcher at once; without it the command would sit in
    // the buffer while readLine waits forever.
    commands = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
    results = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    String line = results.readLine();
    // null means the launcher closed stdout before printing anything.
    if (line == null || !line.startsWith("ready")) {
      close();
      throw new IllegalStateException("Launcher did not start: " + Files.readString(dataFolder.resolve("console.log")));
    }
  }

  public String baseUri() {
    return settings.getProperty("baseUri");
  }

  /** Runs one typed command and returns its printed result. */
  public JsonElement call(String command) throws IOException {
    commands.println(command);
    return JsonParser.parseString(results.readLine());
  }

  @Override
  public void close() {
    // Asks the process to stop and waits at most 10 seconds. If the wait is interrupted, the
    // interrupt flag is set again for the caller.
    process.destroy();
    try {
      process.waitFor(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
