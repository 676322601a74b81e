// Stand-in for the platform's RdoZipContent: the zip content a design object export returns.
package com.torneno.codegen.http.client;

public interface RdoZipContent {
}
