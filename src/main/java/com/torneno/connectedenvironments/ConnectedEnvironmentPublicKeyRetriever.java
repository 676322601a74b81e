/*
 * Fetches a remote environment's public key. It sends a GET to baseUri plus
 * "/devops-infrastructure/public-key" and passes the response body to KeyUtils.readPublicKey.
 * Failures to build or execute the request are logged and returned as an empty Optional.
 */
package com.torneno.connectedenvironments;

import com.torneno.connectedsystems.http.execution.HttpRequest;
import com.torneno.connectedsystems.http.execution.HttpRequestFactory;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Optional;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.log4j.Logger;

public class ConnectedEnvironmentPublicKeyRetriever {

  private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentPublicKeyRetriever.class);
  /**
   * Passed to execute as the timeout, in milliseconds: 10000 ms, or 10 seconds.
   */
  private static final int connectionTimeoutMillis = 10000;

  private final HttpRequestFactory httpRequestFactory;

  public ConnectedEnvironmentPublicKeyRetriever(HttpRequestFactory httpRequestFactory) {
    this.httpRequestFactory = httpRequestFactory;
  }

  public Optional<PublicKey> retrievePublicKey(String baseUri) {
    try {
      // No headers, no parameters and a null content type are given, which suits a bodiless GET.
      HttpRequest request = httpRequestFactory.httpRequestFromValues(
          baseUri + "/devops-infrastructure/public-key",
          "GET",
          new ArrayList<>(),
          new ArrayList<>(),
          null,
          false
      );
      HttpResponse httpResponse = request.execute(connectionTimeoutMillis);
      StatusLine statusLine = httpResponse.getStatusLine();
      LOG.debug("Response Status: " + statusLine.getStatusCode() + " Response Reason: "+statusLine.getReasonPhrase());
      // The status is only logged at debug level; the body is handed to readPublicKey whatever the
      // status.
      return KeyUtils.readPublicKey(httpResponse.getEntity().getContent());
    } catch (URISyntaxException | IOException | AppianException e) {
      LOG.error("Unable to retrieve public key", e);
    }
    // Reached only after one of the caught exceptions.
    return Optional.empty();
  }
}
