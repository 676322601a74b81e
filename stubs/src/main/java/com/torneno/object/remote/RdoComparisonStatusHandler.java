// Stand-in for the platform's rdoComparisonStatus handler: compares a received design object export with this environment's copy.
package com.torneno.object.remote;

import static com.torneno.connectedenvironments.functions.ConnectedEnvironmentsCalculateRdoIxStatus.METADATA_PART_NAME;
import static com.torneno.connectedenvironments.functions.ConnectedEnvironmentsCalculateRdoIxStatus.ZIP_FILE_PART_NAME;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.codegen.http.client.AutoCloseableResponse;
import com.torneno.codegen.http.client.ExportResponse;
import com.torneno.codegen.http.client.RdoZipContent;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsCalculateRdoIxStatus;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.core.expr.portable.Type;
import com.torneno.rdo.client.api.IxApi;
import com.torneno.rdo.client.invoker.ApiClient;
import com.torneno.rdo.client.invoker.ApiException;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.eclipse.jetty.server.Request;

public class RdoComparisonStatusHandler implements ConnectedEnvironmentsHandler {
  private final RemoteRegistry remoteRegistry;
  private final ApiClientSupplier<ApiClient, RemoteDesignObjectDefinition> apiClientSupplier;

  public RdoComparisonStatusHandler(RemoteRegistry remoteRegistry, ApiClientSupplier<ApiClient, RemoteDesignObjectDefinition> apiClientSupplier) {
    this.remoteRegistry = remoteRegistry;
    this.apiClientSupplier = apiClientSupplier;
  }

  @Override
  public String getBasePath() {
    return ConnectedEnvironmentsCalculateRdoIxStatus.GET_REMOTE_DESIGN_OBJECT_COMPARISON_STATUS;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public String[] getCapabilities() {
    return new String[] {};
  }

  /** Answers {"comparisonStatus": "SAME" | "DIFFERENT" | "MISSING"}. */
  @Override
  public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) throws IOException {
    JsonObject answer = new JsonObject();
    try {
      answer.addProperty("comparisonStatus", comparisonStatus(request));
    } catch (Exception e) {
      throw new IOException(e);
    }
    response.setContentType("application/json");
    response.getWriter().write(answer.toString());
  }

  private String comparisonStatus(HttpServletRequest request) throws Exception {
    request.setAttribute(Request.MULTIPART_CONFIG_ELEMENT, new MultipartConfigElement(ConfigurationFactory.getSetting("dataFolder")));
    JsonObject metadata = JsonParser.parseReader(
        new InputStreamReader(request.getPart(METADATA_PART_NAME).getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    Optional<RemoteDesignObjectDefinition> definition =
        remoteRegistry.getRemoteObjectForType(Type.getType(QName.valueOf(metadata.get("typeQName").getAsString())));
    ZipInputStream received = new ZipInputStream(request.getPart(ZIP_FILE_PART_NAME).getInputStream());
    UUID uuid = UUID.fromString(received.getNextEntry().getName());
    if (definition.isEmpty()) {
      return "MISSING";
    }
    try (AutoCloseableResponse<RdoZipContent> own = apiClientSupplier.getApiOrThrow(IxApi.class, definition.get())
        .designObjectsIXObjectExportSupportV1UuidGetInStreamingMode(uuid)) {
      ZipInputStream copy = new ZipInputStream(new ByteArrayInputStream(((ExportResponse) own.getData()).getContent()));
      copy.getNextEntry();
      return Arrays.equals(received.readAllBytes(), copy.readAllBytes()) ? "SAME" : "DIFFERENT";
    } catch (ApiException e) {
      return "MISSING";
    }
  }
}
