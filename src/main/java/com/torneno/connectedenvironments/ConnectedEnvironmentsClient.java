package com.torneno.connectedenvironments;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Of the three overloads, only the first lets the caller pick a timeout. The others use the
 * 100,000 ms default.
 */
public interface ConnectedEnvironmentsClient {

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
   * @param timeout  optional connection timeout in milliseconds; if not present, the default
   *                 timeout is used.
   * @param headers  HTTP headers, such as Authorization.
   * @return the HTTP response
   */
  HttpResponse sendRequest(
      String baseUrl,
      String feature,
      String subPath,
      HttpEntity payload,
      Optional<Integer> timeout,
      List<Header> headers
  ) throws URISyntaxException, IOException;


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
   * @param headers  HTTP headers, such as Authorization. The default timeout will be 100,000
   *                 milliseconds
   * @return the HTTP response
   */
  HttpResponse sendRequest(
      String baseUrl,
      String feature,
      String subPath,
      HttpEntity payload,
      List<Header> headers
  )
      throws IOException, URISyntaxException;

  /**
   * Sends an HTTP request to connected environments with the given base url, headers and
   * payload. If the payload has no Content-Type, then text/plain will be used.
   *
   * @param baseUrl  the base url.
   * @param payload      the HTTP payload
   * @param headers      HTTP headers, such as Authorization. The default timeout will be 100,000
   *                     milliseconds
   * @return the HTTP response
   */
  HttpResponse sendRequest(String baseUrl, HttpEntity payload, List<Header> headers)
      throws IOException, URISyntaxException;


  /**
   * Joins base URL, feature and subPath with single slashes, skipping empty segments and dropping
   * the final slash.
   */
  String buildConnectedEnvironmentsUri(String baseUrl, String feature, String subPath);


}
