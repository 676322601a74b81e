/*
 * Serves requests under the context path plus "/devops-infrastructure/" and dispatches each to a
 * handler chosen by the first path segment. init takes the handler registry and admin service from
 * the Spring web context, or setupForTesting supplies them. For each request, service splits the
 * URI into a feature base path and a sub path. It builds an authentication context from a bearer
 * JWT unless the feature is exempt, and adds response JWT headers when an environment was
 * resolved. It then audits feature requests around the handler call. Any Throwable is logged,
 * reported in an "error" header and passed to the unauthorized or default handler.
 */
package com.torneno.connectedenvironments;

import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandlerRegistry;
import com.torneno.connectedenvironments.handler.ConnectionRequestHandler;
import com.torneno.connectedenvironments.handler.FeatureRegistryHandler;
import com.torneno.connectedenvironments.handler.PublicKeyHandler;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureAuditLogger;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureHandlerAuditLogger;
import com.torneno.connectedenvironments.service.ConnectedEnvironmentsAdminServiceImpl;
import com.torneno.connectedenvironments.service.JwtUtils;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.type.cdt.ConnectedEnvironmentDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ConnectedEnvironmentsServlet extends HttpServlet  {

  private static final long serialVersionUID = 1L;

  private static final Logger LOG =
      Logger.getLogger(ConnectedEnvironmentsServlet.class);

  /**
   * Marked transient because HttpServlet is serializable; these fields are filled again by init or
   * setupForTesting.
   */
  private transient ConnectedEnvironmentsHandlerRegistry handlerRegistry;

  private transient ConnectedEnvironmentsAdminService connectedEnvironmentsService;

  public static final String CONNECTED_ENVIRONMENTS_PATH = "/devops-infrastructure/";

  public static final String ERROR_HEADER = "error";

  public static final String PROCESSING_ERROR_MESSAGE = "Error processing request to Connected Environment endpoint";

  /**
   * Features reachable with no token at all; the match ignores case.
   */
  private static final String[] UNAUTHENTICATED_FEATURES =
      new String[] {PublicKeyHandler.PUBLIC_KEY_OPERATION};

  /**
   * Features that still need a token, but whose token is checked with issuer verification turned
   * off.
   */
  private static final String[] UNVERIFIED_ISSUER_FEATURES =
      new String[] {
          ConnectionRequestHandler.REQUEST_OPERATION,
          FeatureRegistryHandler.HANDLER_NAME
      };

  @Override
  public void init() {
    // Throws if no root web application context is registered, so the servlet fails at startup
    // rather than on its first request.
    WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
    handlerRegistry =
        context.getBean(ConnectedEnvironmentsHandlerRegistry.class);
    connectedEnvironmentsService =
        context.getBean(ConnectedEnvironmentsAdminService.class);
  }
 
  /**
   * Injects collaborators directly, skipping the web context lookup done in init.
   */
  public void setupForTesting(ConnectedEnvironmentsHandlerRegistry connectedEnvironmentsHandlerRegistry,
      ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService) {
    handlerRegistry = connectedEnvironmentsHandlerRegistry;
    connectedEnvironmentsService = connectedEnvironmentsAdminService;
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // These are declared outside the try so that the catch block can audit with whatever was
    // parsed before the failure; they stay null if parsing did not get that far.
    String featureBasePath = null;
    String subPath = null;
    ConnectedEnvironmentAuthenticationContext authenticationContext = null;
    try {
      String contextPath = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getContextPath();
      final String devopsInfrastructurePath = contextPath + CONNECTED_ENVIRONMENTS_PATH;

      String requestString = request.getRequestURI();
      // Text is kept from one character past the end of the context path plus base path; a shorter
      // URI makes substring throw, and the catch below turns that into an error response.
      String pathAfterBaseUrl = requestString.substring(devopsInfrastructurePath.length() + 1);
      String[] pathparts = pathAfterBaseUrl.split("/");
      featureBasePath = pathparts[0];
      // For "features/list/all" the base path is "features" and the sub path is "list/all"; for
      // just "features" the sub path is empty.
      subPath = (featureBasePath.length() < pathAfterBaseUrl.length()) ? pathAfterBaseUrl.substring(featureBasePath.length() + 1) : "";

      authenticationContext = getAuthenticationContext(request, featureBasePath);

      if (authenticationContext != null) {
        ConnectedEnvironmentDto connectedEnvironment = authenticationContext.getConnectedEnvironment();
        if (connectedEnvironment != null) {
          // The response token is created under admin rights, and its headers are added before the
          // handler writes, since headers added after the response is committed are lost.
          String responseToken = SpringSecurityContextHelper.runAsAdmin(() ->
              connectedEnvironmentsService.createResponseToken(connectedEnvironment));
          ArrayList<Header> headers = JwtUtils.createHeadersWithJwtAuth(responseToken);
          headers.forEach(h -> response.addHeader(h.getName(), h.getValue()));
        }
      }

      // Computed once so the before and after audit entries are written under the same condition.
      boolean isFeatureRequest = DevOpsInfrastructureHandlerAuditLogger.isFeatureRequest(featureBasePath);
      if(isFeatureRequest) {
        DevOpsInfrastructureHandlerAuditLogger.logIncomingBefore(featureBasePath, subPath, authenticationContext);
      }

      ConnectedEnvironmentsHandler handler = handlerRegistry.findHandler(featureBasePath);
      handler.handleRequest(request, response, authenticationContext);

      if(isFeatureRequest) {
        DevOpsInfrastructureHandlerAuditLogger.logIncomingAfter(response, featureBasePath, subPath, authenticationContext, handler);
      }
    } catch (Throwable e) {
      if(ConnectionRequestHandler.REQUEST_OPERATION.equals(featureBasePath)) {
        DevOpsInfrastructureAuditLogger.logRequestError(request, e, "Error processing request to Connected Environment requests end point");
      } else if (DevOpsInfrastructureHandlerAuditLogger.isFeatureRequest(featureBasePath)) {
        DevOpsInfrastructureHandlerAuditLogger.logIncomingFeatureRequestError(request, featureBasePath, subPath, e, authenticationContext);
      }
      LOG.warn(PROCESSING_ERROR_MESSAGE, e);
      // Falls back to the generic message when the exception carries none, so the header is never
      // set to null.
      String errorMessage = (e.getMessage() == null) ? PROCESSING_ERROR_MESSAGE : e.getMessage();
      response.setHeader(ERROR_HEADER, errorMessage);

      // An authentication exception, thrown directly or as the cause of the admin run's wrapper,
      // routes to the unauthorized handler, and anything else to the default handler.
      if (e instanceof ConnectedEnvironmentAuthenticationException
          || e.getCause() instanceof ConnectedEnvironmentAuthenticationException) {
        ConnectedEnvironmentsHandlerRegistry.UNAUTHORIZED_HANDLER.handleRequest(
            request, response, null);
      } else {
        ConnectedEnvironmentsHandlerRegistry.DEFAULT_HANDLER.handleRequest(
            request, response, null);
      }
    }
  }

  /**
   * Returns null for features in UNAUTHENTICATED_FEATURES. Otherwise it requires a token and
   * validates it under admin rights to build the context. Environment info is synchronized only
   * when the context names an enabled environment. A missing token throws NO_AUTH_TOKEN, which the
   * caller routes to the unauthorized handler.
   */
  private ConnectedEnvironmentAuthenticationContext getAuthenticationContext(
      HttpServletRequest request, String featureBasePath
  ) throws ConnectedEnvironmentAuthenticationException {
    ConnectedEnvironmentAuthenticationContext authenticationContext = null;
    Optional<String> jwt = getAuthenticationToken(request);
    // The token and address are read outside the admin lambda because it needs effectively final
    // locals.
    String remoteIpAddress = request.getRemoteAddr();
    if(isAuthenticated(featureBasePath)) {
      if (!jwt.isPresent()) {
        throw new ConnectedEnvironmentAuthenticationException(ConnectedEnvironmentAuthenticationException.Reason.NO_AUTH_TOKEN);
      }
      authenticationContext = SpringSecurityContextHelper.runAsAdmin(() -> {
            boolean verifyIssuer = shouldVerifyIssuer(featureBasePath);
            ConnectedEnvironmentAuthenticationContext authContext =
                connectedEnvironmentsService.createAuthenticationContext(jwt.get(), verifyIssuer, remoteIpAddress);
          ConnectedEnvironmentDto connectedEnvironment = authContext.getConnectedEnvironment();
          if (connectedEnvironment != null && connectedEnvironment.isEnabled()) {
              connectedEnvironmentsService.synchronizeEnvironmentInfo(authContext);
          }
          return authContext;
        }
      );
    }
    return authenticationContext;
  }

  /**
   * True when the feature requires a token; a null base path matches no entry, so it also returns
   * true.
   */
  private boolean isAuthenticated(String featureBasePath) {
    return Arrays.stream(UNAUTHENTICATED_FEATURES)
        .noneMatch(s -> s.equalsIgnoreCase(featureBasePath));
  }
  /**
   * True unless the feature is one of the unverified-issuer features, compared case-insensitively.
   */
  private boolean shouldVerifyIssuer(String featureBasePath) {
    return Arrays.stream(UNVERIFIED_ISSUER_FEATURES)
        .noneMatch(s -> s.equalsIgnoreCase(featureBasePath));
  }

  /**
   * The token is everything after the bearer prefix in the header named by JWT_AUTHORIZATION_TYPE.
   * A missing header, a different prefix or an empty remainder all yield an empty Optional.
   */
  private Optional<String> getAuthenticationToken(HttpServletRequest request) {
    String authHeaderValue = request.getHeader(ConnectedEnvironmentsAdminServiceImpl.JWT_AUTHORIZATION_TYPE);
    if (authHeaderValue != null && authHeaderValue.startsWith(ConnectedEnvironmentsAdminServiceImpl.JWT_BEARER)) {
      String jwt = authHeaderValue.substring(ConnectedEnvironmentsAdminServiceImpl.JWT_BEARER.length());
      if (!jwt.isEmpty()) {
        return Optional.of(jwt);
      }
    }
    return Optional.empty();
  }
  
}
