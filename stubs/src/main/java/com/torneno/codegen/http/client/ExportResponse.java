// Stand-in for the platform's ExportResponse: an exported design object package.
package com.torneno.codegen.http.client;

public interface ExportResponse extends RdoZipContent {
  byte[] getContent();
}
