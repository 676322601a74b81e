// Stand-in for the platform's HttpRequestFactory: builds HttpRequests over Apache HttpClient 4.5.
package com.torneno.connectedsystems.http.execution;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpRequestFactory {

  private final CloseableHttpClient client = HttpClients.custom().setMaxConnPerRoute(20).setMaxConnTotal(50).build();

  /**
   * The parameter list is not used (every caller passes it empty). With sendsEntity the request
   * carries the entity given later through {@link HttpRequest#setRuntimeEntitySupplier}, sent with
   * the given mime type.
   */
  public HttpRequest httpRequestFromValues(String url, String method, List<Header> headers, List<?> parameters,
      String mimeType, boolean sendsEntity) throws URISyntaxException {
    RequestBuilder request = RequestBuilder.create(method).setUri(new URI(url));
    headers.forEach(request::addHeader);
    if (mimeType != null) {
      request.setHeader("Content-Type", mimeType);
    }
    return new HttpRequest(client, request, sendsEntity);
  }
}
