// Stand-in for the platform's HttpRequest: one request run with Apache HttpClient 4.5.
package com.torneno.connectedsystems.http.execution;

import com.torneno.suiteapi.common.exceptions.AppianException;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class HttpRequest {

  private final CloseableHttpClient client;
  private final RequestBuilder request;
  private final boolean sendsEntity;
  private Supplier<HttpEntity> entitySupplier;

  HttpRequest(CloseableHttpClient client, RequestBuilder request, boolean sendsEntity) {
    this.client = client;
    this.request = request;
    this.sendsEntity = sendsEntity;
  }

  public void setRuntimeEntitySupplier(Supplier<HttpEntity> entitySupplier) {
    this.entitySupplier = entitySupplier;
  }

  /**
   * Uses the timeout for connecting and for reading (a read timeout surfaces as
   * SocketTimeoutException). The body is read into memory, so the connection is free on return.
   */
  public HttpResponse execute(int timeoutMillis) throws IOException, AppianException {
    if (sendsEntity && entitySupplier != null) {
      request.setEntity(entitySupplier.get());
    }
    request.setConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis).build());
    try (CloseableHttpResponse response = client.execute(request.build())) {
      if (response.getEntity() != null) {
        response.setEntity(new BufferedHttpEntity(response.getEntity()));
      }
      return response;
    }
  }
}
