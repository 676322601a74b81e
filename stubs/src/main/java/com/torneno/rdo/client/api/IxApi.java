// Stand-in for the platform's IxApi: exports this environment's copy of a design object, kept in the settings as designObject.<uuid>=<type>|<content>, as a zip.
package com.torneno.rdo.client.api;

import com.torneno.codegen.http.client.AutoCloseableResponse;
import com.torneno.codegen.http.client.ExportResponse;
import com.torneno.codegen.http.client.RdoZipContent;
import com.torneno.object.remote.RemoteDesignObjectDefinition;
import com.torneno.rdo.client.invoker.ApiException;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IxApi {
  private final RemoteDesignObjectDefinition definition;

  public IxApi(RemoteDesignObjectDefinition definition) {
    this.definition = definition;
  }

  public AutoCloseableResponse<RdoZipContent> designObjectsIXObjectExportSupportV1UuidGetInStreamingMode(UUID uuid) throws ApiException {
    return export(uuid);
  }

  public AutoCloseableResponse<RdoZipContent> designObjectsIXObjectExportSupportV2UuidGetInStreamingMode(UUID uuid) throws ApiException {
    return export(uuid);
  }

  /** A zip with one entry, named by the UUID, holding the object's content. */
  private AutoCloseableResponse<RdoZipContent> export(UUID uuid) throws ApiException {
    String prefix = definition.getType().getQNameAsString() + "|";
    String stored = ConfigurationFactory.getSetting("designObject." + uuid, "");
    if (!stored.startsWith(prefix)) {
      throw new ApiException("No design object " + uuid + " of type " + definition.getType());
    }
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry(uuid.toString()));
      out.write(stored.substring(prefix.length()).getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new ApiException(e.toString());
    }
    ExportResponse data = zip::toByteArray;
    return new AutoCloseableResponse<>() {
      @Override
      public RdoZipContent getData() {
        return data;
      }

      @Override
      public void close() {
      }
    };
  }
}
