package com.torneno.connectedenvironments;

import com.torneno.connectedsystems.http.execution.HttpMethods;
import com.torneno.connectedsystems.http.execution.HttpRequest;
import com.torneno.connectedsystems.http.execution.HttpRequestFactory;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class ConnectedEnvironmentsClientImpl implements ConnectedEnvironmentsClient {

  private final HttpRequestFactory httpRequestFactory;
  /**
   * 100,000 ms, i.e. 100 seconds. The default for every overload.
   */
  private static final int TIMEOUT_IN_MILLIS = 100000;

  public ConnectedEnvironmentsClientImpl(final HttpRequestFactory httpRequestFactory) {
    this.httpRequestFactory = httpRequestFactory;
  }

  /**
   * Sends an HTTP request to connected environments with the given base url, feature, subpath,
   * headers and payload. If the payload has no Content-Type, then text/plain will be used.
   *
   * @param baseUrl  the base url without feature.
   * @param feature  the feature hosted by connected environments endpoint. Will be appended to the
   *                 endpoint after removing any outstanding slashes.
   * @param subPath  the sub path appended to the end of the endpoint. Will be appended with any
   *                 outstanding slashes removed.
   * @param payload  the HTTP payload
   * @param timeoutOptional  optional connection timeout in milliseconds; if not present, the
   *                 default timeout is used.
   * @param headers  HTTP headers, such as Authorization.
   * @return the HTTP response
   */
  @Override
  public HttpResponse sendRequest(
      String baseUrl,
      String feature,
      String subPath,
      HttpEntity payload,
      Optional<Integer> timeoutOptional,
      List<Header> headers
  ) throws URISyntaxException, IOException {
    // A payload without a Content-Type is sent as text/plain.
    String mimeType = payload.getContentType() != null ? payload.getContentType().getValue()
        : "text/plain";
    String url = this.buildConnectedEnvironmentsUri(baseUrl, feature, subPath);
    HttpRequest request = httpRequestFactory.httpRequestFromValues(
        url,
        HttpMethods.POST.name(),
        headers,
        new ArrayList<>(),
        mimeType,
        true
    );
    // The entity is handed over through a supplier that returns this same instance on each call.
    request.setRuntimeEntitySupplier(() -> payload);
    try {
      // AppianException is wrapped so callers deal only with IOException and URISyntaxException.
      return request.execute(timeoutOptional.isPresent() ? timeoutOptional.get() : TIMEOUT_IN_MILLIS);
    } catch (AppianException e) {
      throw new IOException(e);
    }
  }

  /**
   * Sends an HTTP request to connected environments with the given base url, feature, subpath,
   * headers and payload, using the default timeout. If the payload has no Content-Type, then
   * text/plain will be used.
   *
   * @param baseUrl  the base url without feature.
   * @param feature  the feature hosted by connected environments endpoint. Will be appended to the
   *                 endpoint after removing any outstanding slashes.
   * @param subPath  the sub path appended to the end of the endpoint. Will be appended with any
   *                 outstanding slashes removed.
   * @param payload  the HTTP payload
   * @param headers  HTTP headers, such as Authorization.
   * @return the HTTP response
   */
  @Override
  public HttpResponse sendRequest(
      String baseUrl,
      String feature,
      String subPath,
      HttpEntity payload,
      List<Header> headers
  ) throws URISyntaxException, IOException {
    // This always passes a present timeout. The empty-Optional branch is reached only by direct
    // callers of the six-argument overload.
    return this.sendRequest(baseUrl, feature, subPath, payload, Optional.of(TIMEOUT_IN_MILLIS), headers);
  }

  /**
   * Sends an HTTP request to connected environments with the given url, headers and payload.
   * If the payload has no Content-Type, then text/plain will be used.
   * @param url the url to send to.
   * @param payload the HTTP payload
   * @param headers  HTTP headers, such as Authorization.
   * @return the HTTP response
   */
  @Override
  public HttpResponse sendRequest(String url, HttpEntity payload, List<Header> headers) throws IOException, URISyntaxException {
    return this.sendRequest(url, "", "", payload, headers);
  }

  /**
   * Builds url given base url, feature, and subPath.
   *
   * @param baseUrl  the base url without feature.
   * @param feature  the feature hosted by the full endpoint after base url is computed. Will be
   *                 appended to the endpoint after removing any outstanding slashes.
   * @param subPath  the sub path appended to the end of the endpoint. Will be appended with any
   *                 outstanding slashes removed.
   * @return final url based on base url, features, and subpath
   */
  @Override
  public String buildConnectedEnvironmentsUri(String baseUrl, String feature, String subPath) {
    Stream<String> splitFeatures = Arrays.stream(feature.split("/"));
    Stream<String> splitSubPath = Arrays.stream(subPath.split("/"));
    StringBuilder urlBuilder = new StringBuilder(baseUrl);
    if (!baseUrl.endsWith("/")) {
      urlBuilder.append("/");
    }
    splitFeatures.forEach(splitFeature -> addToUrl(urlBuilder, splitFeature));
    splitSubPath.forEach(item -> addToUrl(urlBuilder, item));
    // Removes the single slash left by the last added segment, or by the base URL when nothing was
    // added.
    if (urlBuilder.toString().endsWith("/")) {
      urlBuilder.deleteCharAt(urlBuilder.length() - 1);
    }

    return urlBuilder.toString();
  }

  private void addToUrl(StringBuilder urlBuilder, String extension) {
    if (!extension.isEmpty()) {
      urlBuilder.append(extension + "/");
    }
  }

}
