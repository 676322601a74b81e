// Stand-in for the platform's AutoCloseableResponse: a generated API client's response that holds an open stream.
package com.torneno.codegen.http.client;

public interface AutoCloseableResponse<T> extends AutoCloseable {
  T getData();
}
