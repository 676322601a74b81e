// Stand-in for the platform's SpringSecurityContextHelper: runs code as a user over spring-security.
package com.torneno.security.auth;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.security.auth.AppianUserDetails;

import java.net.URI;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

/**
 * Each run sets an authentication for the user (an AppianUserDetails principal and an
 * AuthenticationDetails with this environment's own host as the client IP) and restores the previous context afterwards.
 * runAsAdmin and runAs rethrow what the body throws wrapped in an unchecked exception with the
 * same message, so callers read the failure as getCause(); the two "WithException" forms let it
 * through as it is.
 */
public final class SpringSecurityContextHelper {

  private SpringSecurityContextHelper() {
  }

  public interface ThrowingSupplier<T, E extends Exception> {
    T get() throws E;
  }

  public static void runAsAdmin(Runnable body) {
    runAsAdmin(() -> {
      body.run();
      return null;
    });
  }

  public static <T> T runAsAdmin(Supplier<T> body) {
    return runAs(ConfigurationFactory.getSetting("admin.username"), body);
  }

  public static <T> T runAs(String username, Supplier<T> body) {
    try {
      return call(username, body::get);
    } catch (RuntimeException e) {
      throw e instanceof RunAsException ? e : new RunAsException(e);
    }
  }

  public static <T> T runAsAdminWithException(ThrowingSupplier<T, Exception> body) throws Exception {
    return call(ConfigurationFactory.getSetting("admin.username"), body);
  }

  public static <T> T runAsAdminWithAppianException(ThrowingSupplier<T, AppianException> body)
      throws AppianException {
    return call(ConfigurationFactory.getSetting("admin.username"), body);
  }

  public static String getCurrentUsername() {
    Authentication authentication = getSpringSecurityContext().getAuthentication();
    return authentication == null ? null : authentication.getName();
  }

  public static org.springframework.security.core.context.SecurityContext getSpringSecurityContext() {
    return SecurityContextHolder.getContext();
  }

  private static <T, E extends Exception> T call(String username, ThrowingSupplier<T, E> body) throws E {
    org.springframework.security.core.context.SecurityContext previous = SecurityContextHolder.getContext();
    UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
        new AppianUserDetails(new UserProfileService().getUsers(new String[] {username})[0]), null, List.of());
    authentication.setDetails(new AuthenticationDetails(URI.create(ConfigurationFactory.getSetting("baseUri")).getHost()));
    SecurityContextHolder.setContext(new SecurityContextImpl(authentication));
    try {
      return body.get();
    } finally {
      SecurityContextHolder.setContext(previous);
    }
  }

  /** Not rewrapped when run-as calls nest, so the cause stays the body's own exception. */
  private static final class RunAsException extends RuntimeException {
    RunAsException(RuntimeException cause) {
      super(cause.getMessage(), cause);
    }
  }
}
