/*
 * Handles the "request" operation, through which a remote environment submits a connection
 * request. Only POST is accepted. The admin service verifies and saves the request from the
 * authentication context with admin rights. On success, the status from verification is set and
 * PublicKeyHandler writes the public key as the body. On failure, the error is logged, sent in the
 * Request-Error header and returned as the status code. Any other method gets 405 with an Allow
 * header.
 */
package com.torneno.connectedenvironments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ConnectionRequestHandler implements ConnectedEnvironmentsHandler {

  public static final String REQUEST_OPERATION = "request";
  public static final String REQUEST_ERROR_HEADER = "Request-Error";
  @Override
  public String getBasePath() {
    return REQUEST_OPERATION;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public String[] getCapabilities() {
    // "request" equals the base path, so the registry lists it as "request" alongside
    // "request/approve" and "request/deny".
    return new String[]{REQUEST_OPERATION, "approve", "deny"};
  }
  private static final Logger LOG = Logger.getLogger(ConnectionRequestHandler.class);
  private static final String POST_METHOD = "POST";

  /**
   * In milliseconds, so 60 seconds; used as the wait limit in readStringWithTimeout.
   */
  public static final long TIMEOUT = 60000;  

  private final ConnectedEnvironmentsAdminService connectedEnvironmentsService;
  private final PublicKeyHandler publicKeyHandler;

  public ConnectionRequestHandler(ConnectedEnvironmentsAdminService connectedEnvironmentsService, PublicKeyHandler publicKeyHandler) {
    this.connectedEnvironmentsService = connectedEnvironmentsService;
    this.publicKeyHandler = publicKeyHandler;
  }

  @Override
  public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) throws IOException {
    if (POST_METHOD.equals(request.getMethod())) {
      // The service call runs inside SpringSecurityContextHelper.runAsAdmin, whose return value is
      // passed straight through.
      VerificationResponse verificationResponse = SpringSecurityContextHelper.runAsAdmin(() -> connectedEnvironmentsService.verifyAndSaveIncomingRequest(authenticationContext));
      if (verificationResponse.isError()) {
        String invalidMessage = "Invalid request received from " + request.getRemoteHost();
        // Carriage returns and line feeds are stripped so text taken from the request cannot start
        // new lines in the log.
        LOG.error(invalidMessage.replaceAll("[\r\n]",""));
        String reason = "Reason: " + verificationResponse.getErrorMessage();
        LOG.error(reason.replaceAll("[\r\n]",""));
        // The header is added before sendError, which commits the response; header changes after
        // that call would not reach the client.
        response.addHeader(REQUEST_ERROR_HEADER, verificationResponse.getErrorMessage());
        response.sendError(verificationResponse.getStatusCode());
      } else {
        //Returns PK on success
        response.setStatus(verificationResponse.getStatusCode());
        // The status is set first because writing the key body commits the response.
        publicKeyHandler.handleRequest(request, response, authenticationContext);
      }
    } else {
      String errorMessage = "User attempted to access Connected Environments servlet with wrong METHOD: " + request.getMethod() +
        " Host: " + request.getRemoteHost();
      LOG.error(errorMessage.replaceAll("[\r\n]",""));
      // With 405, the Allow header tells the client that POST is the only accepted method.
      response.setHeader("Allow", POST_METHOD);
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
  }

  /**
   * Reads the request body on a single-thread executor and waits up to TIMEOUT ms. On timeout,
   * interruption or a read failure, the task is cancelled, an error is logged, and whatever text
   * was appended so far (possibly empty) is returned. IOException is wrapped so it surfaces as
   * ExecutionException from get, and shutdownNow interrupts the worker either way.
   */
  private String readStringWithTimeout(HttpServletRequest request) {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    StringBuilder jwtStringBuilder = new StringBuilder();
    Future future = executor.submit(() -> {
      try {
        jwtStringBuilder.append(request.getReader().lines().collect(Collectors.joining(System.lineSeparator())));
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    try {
      future.get(TIMEOUT, TimeUnit.MILLISECONDS);
    } catch (TimeoutException | InterruptedException | ExecutionException e) {
      future.cancel(true);
      LOG.error("Failed to read body after: " + TIMEOUT + " ms");
    }
    executor.shutdownNow();
    return jwtStringBuilder.toString();
  }
}
