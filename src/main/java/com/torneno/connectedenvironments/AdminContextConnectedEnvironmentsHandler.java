/*
 * Serves incoming requests and sends outgoing ones for one connected-environments feature;
 * subclasses supply the payload types, how they are read, the JSON context, the logger and an
 * error code. On the serving side, handleRequest runs as admin: it reads the request body into an
 * S, asks createResponsePayload for a T, and writes the T back as JSON. On the sending side,
 * sendRequestWithCheckedException serializes an S, sends it to the remote environment under
 * getBasePath(), and reads back a T. It throws when the status is not 200 or when the returned
 * payload carries an error code. Both sides share the TypeService and the JsonContext built from
 * it.
 */
package com.torneno.connectedenvironments;

import com.torneno.common.xml.JaxbConversionException;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.json.JsonContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.log4j.Logger;

/**
 * HttpHandler specialization for requests/responses that depend on Appian type system functionality (in a request or response).
 * This class can additionally be leveraged to make type-generic requests to remote instances.
 */
public abstract class AdminContextConnectedEnvironmentsHandler<S extends ConnectedEnvironmentsPayload, T extends ConnectedEnvironmentsResponsePayload> implements
    ConnectedEnvironmentsHandler {

  private final ConnectedEnvironmentsService connectedEnvironmentsService;
  protected final TypeService typeService;

  public AdminContextConnectedEnvironmentsHandler(
      ConnectedEnvironmentsService connectedEnvironmentsService,
      TypeService typeService) {
    this.connectedEnvironmentsService = connectedEnvironmentsService;
    this.typeService = typeService;
  }


  /**
   * Runs the whole exchange as admin. A null payload from createResponsePayload produces 400 with
   * no body, and a failure while serving produces 500.
   */
  @Override
  public void handleRequest(
      HttpServletRequest request,
      HttpServletResponse response,
      ConnectedEnvironmentAuthenticationContext authenticationContext) throws IOException {
    // Everything inside the callback runs with admin rights, including the subclass's
    // createResponsePayload.
    try {
      SpringSecurityContextHelper.runAsAdminWithException(
          () -> {
            // A JaxbConversionException raised here by the subclass is caught below, logged, and
            // answered with 500.
            S connectedEnvironmentsRequest = readRequestPayload(request.getInputStream(), typeService);
            T connectedEnvironmentsResponse = createResponsePayload(
                connectedEnvironmentsRequest);
            if (connectedEnvironmentsResponse == null) {
              response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            } else {
              response.setStatus(HttpServletResponse.SC_OK);
              // The status is set before the body is written, because a servlet response can no
              // longer change its status once output has been committed.
              connectedEnvironmentsResponse.serializeTo(response.getOutputStream(),
                  getJsonContext(typeService));
            }
            return null;
          }
      );
    } catch (IOException ioe) {
      // This catch must come before the generic Exception catch. Without it, a failing stream
      // would be answered with 500 instead of reaching the caller.
      throw ioe;
    } catch (JaxbConversionException jce) {
      getLog().error(
          "Failed to convert data into TypedValues when trying to serve  " + getBasePath()
              + " response", jce);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } catch (Exception e) {
      getLog().error("Unknown error when trying to serve " + getBasePath() + " response", e);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  public T sendRequestWithCheckedException(
      Long connectedEnvironmentId,
      S request)
      throws EnvironmentException, IOException {
    // The same context is used to write the request and to read the response.
    JsonContext jsonContext = getJsonContext(typeService);
    // The whole payload is buffered in memory so the entity can be built from a byte array.
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    request.serializeTo(payload,
        jsonContext);
    HttpEntity entity = EntityBuilder.create().
        setBinary(payload.toByteArray()).
        build();
    HttpResponse httpResponse = this.connectedEnvironmentsService.makeFeatureRequest(
        connectedEnvironmentId,
        getBasePath(),
        entity);
    // Only exactly 200 passes. Any other status, including other 2xx codes such as 204, is logged
    // and raised with the subclass's getInvalidResponseErrorCode().
    int statusCode = httpResponse.getStatusLine().getStatusCode();
    if (statusCode != HttpServletResponse.SC_OK) {
      getLog().error("Invalid response received [response code " + statusCode + "]");
      throw new AppianRuntimeException(getInvalidResponseErrorCode());
    }
    InputStream inputStream = httpResponse.getEntity().getContent();
    T response = readResponsePayload(inputStream, jsonContext);
    // A 200 response can still report a failure in its body; a non-null error code from the
    // payload is raised as is.
    if (response.getErrorCode() != null) {
      getLog().error("Error when fetching response. Error code: " + response.getErrorCode());
      throw new AppianRuntimeException(response.getErrorCode());
    }
    return response;
  }

  public T sendRequest(Long connectedEnvironmentId, S request) throws ScriptException {
    try {
      return sendRequestWithCheckedException(
          connectedEnvironmentId,
          request);
    } catch (IOException|EnvironmentException e) {
      // IOException and EnvironmentException are both rethrown as ScriptException, with the
      // original kept as the cause.
      throw new ScriptException(e);
    }
  }

  /**
   * Create the new payload of the response and return it. Returning null makes the handler
   * answer with a bad request status.
   *
   * @param request JSON request, parsed into request payload class.
   * @return the response object
   */
  public abstract T createResponsePayload(S request);

  /**
   * The result must not be null, because sendRequestWithCheckedException calls getErrorCode on it
   * without a null check.
   */
  public abstract T readResponsePayload(InputStream inputStream, JsonContext jsonContext)
      throws IOException;

  public abstract S readRequestPayload(InputStream inputStream, TypeService typeService)
      throws IOException, JaxbConversionException;

  public abstract JsonContext getJsonContext(TypeService typeService);

  public abstract Logger getLog();

  /**
   * Raised by sendRequestWithCheckedException whenever the remote answers with a status other than
   * 200.
   */
  public abstract ErrorCode getInvalidResponseErrorCode();
}
