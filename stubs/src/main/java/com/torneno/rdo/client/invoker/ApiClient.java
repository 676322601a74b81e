// Stand-in for the platform's ApiClient: the HTTP client of a remote design object service.
package com.torneno.rdo.client.invoker;

public class ApiClient {
}
