// Stand-in for the platform's IxApi: the export endpoints of a remote design object service.
package com.torneno.rdo.client.api;

import com.torneno.codegen.http.client.AutoCloseableResponse;
import com.torneno.codegen.http.client.RdoZipContent;
import com.torneno.rdo.client.invoker.ApiException;

import java.util.UUID;

public interface IxApi {
  AutoCloseableResponse<RdoZipContent> designObjectsIXObjectExportSupportV1UuidGetInStreamingMode(UUID uuid) throws ApiException;

  AutoCloseableResponse<RdoZipContent> designObjectsIXObjectExportSupportV2UuidGetInStreamingMode(UUID uuid) throws ApiException;
}
