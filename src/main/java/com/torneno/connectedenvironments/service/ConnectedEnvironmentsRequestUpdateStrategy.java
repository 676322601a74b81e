/*
 * Contract for updating the connected-environment request with the given id using a key pair,
 * returning a VerificationResponse or throwing on I/O, URI or missing-request failures.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.EnvironmentRequestNotFoundException;
import com.torneno.connectedenvironments.VerificationResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyPair;

public interface ConnectedEnvironmentsRequestUpdateStrategy {
  VerificationResponse update(long connectedEnvironmentRequestId, KeyPair keyPair)
      throws IOException, URISyntaxException, EnvironmentRequestNotFoundException;
}
