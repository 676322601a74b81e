// Stand-in for the platform's start: serves the module from Jetty and acts as its expression engine.
package com.torneno.suite;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceProviderSpringConfig;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServlet;
import com.torneno.connectedenvironments.ConnectedEnvironmentsSpringConfig;
import com.torneno.connectedenvironments.monitoring.ConnectedEnvironmentsProcessMonitoringSpringConfig;
import com.torneno.connectedenvironments.queryperformancemonitoring.QPMConnEnvSpringConfig;
import com.torneno.connectedenvironments.ruleperformance.ConnectedEnvironmentsRulePerformanceTrendsSpringConfig;
import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.ConfigurationFactory;

/**
 * Starts one environment from a settings file, then runs typed commands such as
 * {@code connectedenvironments_formatUrl("https://host/suite")} read from standard input, one a
 * line, printing each result as one JSON line.
 */
public class Launcher {

  private static final Pattern COMMAND = Pattern.compile("\\s*([\\w.]+)\\s*\\((.*)\\)\\s*");

  private final AnnotationConfigWebApplicationContext context;

  Launcher(AnnotationConfigWebApplicationContext context) {
    this.context = context;
  }

  public static void main(String[] args) throws Exception {
    ConfigurationFactory.load(args[0]);
    // log4j.properties names the data folder; log4j reads it when the first logger is made.
    System.setProperty("dataFolder", ConfigurationFactory.getSetting("dataFolder"));

    URI baseUri = URI.create(ConfigurationFactory.getSetting("baseUri"));
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost(baseUri.getHost());
    connector.setPort(Integer.parseInt(ConfigurationFactory.getSetting("port")));
    server.addConnector(connector);

    AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
    context.register(AppianSharedSpringConfig.class,
        ConnectedEnvironmentsServiceProviderSpringConfig.class,
        ConnectedEnvironmentsServiceSpringConfig.class,
        ConnectedEnvironmentsSpringConfig.class,
        QPMConnEnvSpringConfig.class,
        ConnectedEnvironmentsRulePerformanceTrendsSpringConfig.class,
        ConnectedEnvironmentsProcessMonitoringSpringConfig.class);
    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.setContextPath(baseUri.getPath());
    handler.addEventListener(new ContextLoaderListener(context));
    ServletHolder servlet = new ServletHolder(new ConnectedEnvironmentsServlet());
    servlet.setInitOrder(1);
    handler.addServlet(servlet, ConnectedEnvironmentsServlet.CONNECTED_ENVIRONMENTS_PATH + "*");
    server.setHandler(handler);
    try {
      server.start();
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
    System.out.println("ready " + baseUri);

    Launcher launcher = new Launcher(context);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (!line.isBlank()) {
        System.out.println(launcher.run(line));
      }
    }
    server.join();
  }

  /** Runs one typed command as the admin user; the result or the error as one JSON line. */
  String run(String line) {
    try {
      Matcher matcher = COMMAND.matcher(line);
      if (!matcher.matches()) {
        throw new IllegalArgumentException("Expected name(arg, ...)");
      }
      String name = matcher.group(1);
      Value[] args = toValues(JsonParser.parseString("[" + matcher.group(2) + "]").getAsJsonArray());
      Value result = SpringSecurityContextHelper.runAsAdminWithException(() -> call(name, args));
      return toJson(result).toString();
    } catch (Exception e) {
      JsonObject error = new JsonObject();
      error.addProperty("error", e.getClass().getSimpleName() + ": " + e.getMessage());
      return error.toString();
    }
  }

  private Value call(String name, Value[] args) throws Exception {
    for (FunctionSupplier supplier : context.getBeansOfType(FunctionSupplier.class).values()) {
      for (Map.Entry<Id, Function> entry : supplier.getFunctions().entrySet()) {
        if (entry.getKey().getName().equals(name)) {
          Object serviceContext = context.getBean(ServiceContextProvider.class).get();
          return entry.getValue().eval(null, args, new AppianScriptContext(serviceContext, Locale.US));
        }
      }
    }
    for (ReactionFunction reaction : context.getBeansOfType(ReactionFunction.class).values()) {
      if (reaction.getKey().equals(name)) {
        if (!reaction.isEnabled()) {
          throw new IllegalStateException("Reaction " + name + " is not enabled");
        }
        Value result = reaction.activate(args);
        reaction.commit(args, result);
        return result;
      }
    }
    throw new IllegalArgumentException("No function or reaction named " + name);
  }

  private static Value[] toValues(JsonArray array) {
    Value[] values = new Value[array.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = toValue(array.get(i));
    }
    return values;
  }

  private static Value toValue(JsonElement json) {
    if (json.isJsonNull()) {
      return Type.NULL.nullValue();
    }
    if (json.isJsonObject()) {
      Map<String, Value> entries = new LinkedHashMap<>();
      json.getAsJsonObject().entrySet().forEach(e -> entries.put(e.getKey(), toValue(e.getValue())));
      return Type.MAP.valueOf(ImmutableDictionary.of(entries));
    }
    if (json.isJsonArray()) {
      JsonArray array = json.getAsJsonArray();
      boolean allText = array.size() > 0;
      for (JsonElement element : array) {
        allText &= element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
      }
      if (allText) {
        return Type.LIST_OF_STRING.valueOf(Arrays.stream(toValues(array)).map(Value::getValue).toArray(String[]::new));
      }
      return Type.LIST_OF_VARIANT.valueOf(toValues(array));
    }
    JsonPrimitive primitive = json.getAsJsonPrimitive();
    if (primitive.isBoolean()) {
      return Type.BOOLEAN.valueOf(primitive.getAsBoolean() ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
    }
    if (primitive.isNumber()) {
      double number = primitive.getAsDouble();
      return number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE
          ? Type.INTEGER.valueOf((int) number) : Type.DOUBLE.valueOf(number);
    }
    return Type.STRING.valueOf(primitive.getAsString());
  }

  /** The plain JSON form of a value, as an admin reads it. */
  static JsonElement toJson(Object storage) {
    if (storage instanceof Value) {
      return toJson(((Value) storage).getValue());
    }
    if (storage == null) {
      return JsonNull.INSTANCE;
    }
    if (storage instanceof Map) {
      JsonObject object = new JsonObject();
      ((Map<?, ?>) storage).forEach((k, v) -> object.add(String.valueOf(k), toJson(v)));
      return object;
    }
    if (storage instanceof Object[]) {
      JsonArray array = new JsonArray();
      Arrays.stream((Object[]) storage).forEach(v -> array.add(toJson(v)));
      return array;
    }
    if (storage instanceof Boolean) {
      return new JsonPrimitive((Boolean) storage);
    }
    if (storage instanceof Number) {
      return new JsonPrimitive((Number) storage);
    }
    if (storage instanceof Type) {
      return new JsonPrimitive(((Type) storage).getQNameAsString());
    }
    return new JsonPrimitive(String.valueOf(storage));
  }
}
