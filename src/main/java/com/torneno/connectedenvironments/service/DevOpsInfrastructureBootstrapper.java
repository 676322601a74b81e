/*
 * bootstrap runs run() under an admin security context once the bean is constructed. run reads the
 * suite configuration and can clear the bootstrap flag. It stops early when version 1 of the flag
 * is already set, when no non-blank URLs are configured, or when environments already exist.
 * Otherwise it imports each formatted URL through the admin service and then sets the flag. Any
 * Throwable is logged and swallowed, so startup continues and the flag stays unset.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.common.initialize.MigrationFlag;
import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.connectedenvironments.request.UrlFormatter;
import com.torneno.migration.MigrationFlagHandler;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.net.URISyntaxException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Imports the configured list of DevOps Infrastructure environment URLs once at startup,
 * unless connections already exist.
 */
public class DevOpsInfrastructureBootstrapper implements Runnable {

  private static final Logger LOG = Logger.getLogger(DevOpsInfrastructureBootstrapper.class);
  private static final String BOOTSTRAP_PREFIX = "CONNECTED_ENVIRONMENTS";
  private static final String BOOTSTRAP_NAME = "bootstrap";

  private static final String BOOTSTRAP_BEGIN = "Beginning DevOps Infrastructure Bootstrap";
  private static final String BOOTSTRAP_COMPLETE = "DevOps Infrastructure Bootstrap Completed";
  private static final String CREATED_ENVIRONMENT = "Created environment for URL %s";
  private static final String INVALID_URL =
      "Could not import URL %s because it was invalid.";
  private static final String ESTABLISHED_CONNECTIONS =
      "There are established connections, so bootstrapping will not occur";
  private static final String NO_URLS_FOUND =
      "No URLs found to bootstrap, will check on next startup";
  private static final String BOOTSTRAPPING_ALREADY_OCCURRED =
      "DevOps Infrastructure bootstrap has already occurred";
  private static final String DEFAULT_ERROR =
      "Error running DevOps Infrastructure bootstrapping, will skip";
  private static final String CLEAR_FLAG =
      "Clearing flag to enable import of environments again";

  private final ConnectedEnvironmentsAdminService adminService;

  private static final MigrationFlagHandler MIGRATION_FLAG_HANDLER = new MigrationFlagHandler();

  public DevOpsInfrastructureBootstrapper(ConnectedEnvironmentsAdminService adminService) {
    this.adminService = adminService;
  }

  @PostConstruct
  public void bootstrap() {
    // Passes itself as the Runnable, so run executes with admin rights.
    SpringSecurityContextHelper.runAsAdmin(this);
  }

  @Override
  public void run() {
    try {
      SuiteConfiguration configuration =
          ConfigurationFactory.getConfiguration(SuiteConfiguration.class);

      MigrationFlag bootstrapFlag = getMigrationFlag();

      // Clearing happens before the check, so while this setting is on the import is attempted on
      // every startup.
      if (configuration.isClearDevOpsInfrastructureBootstrapping()) {
        LOG.info(CLEAR_FLAG);
        bootstrapFlag.unSetMigrationOccurred();
      }

      boolean hasMigrationOccurred = bootstrapFlag.hasMigrationOccurred(1);
      if (hasMigrationOccurred) {
        LOG.info(BOOTSTRAPPING_ALREADY_OCCURRED);
        return;
      }

      // Blank entries are dropped, the set removes duplicate strings, and iteration order is not
      // fixed.
      Set<String> devopsInfraUrls =
          configuration.getDevOpsInfrastructureUrls().stream()
              .filter(StringUtils::isNotBlank)
              .collect(Collectors.toSet());

      // These early returns skip setting the flag, so the checks run again on the next startup.
      if (devopsInfraUrls.isEmpty()) {
        LOG.info(NO_URLS_FOUND);
        return;
      }

      if (!adminService.getAllEnvironments().isEmpty()) {
        LOG.info(ESTABLISHED_CONNECTIONS);
        return;
      }

      LOG.info(BOOTSTRAP_BEGIN);
      for (String url : devopsInfraUrls) {
        // The try is per URL, so an invalid URL skips only that entry.
        try {
          String formattedUrl = UrlFormatter.format(url);
          Optional<String> importErrorMessage =
              adminService.importEnvironmentFromBootstrap(formattedUrl);
          // A present message means the import reported a problem; it is logged as a warning and
          // the loop continues.
          if (importErrorMessage.isPresent()) {
            LOG.warn(importErrorMessage.get());
          } else {
            LOG.info(String.format(CREATED_ENVIRONMENT, formattedUrl));
          }
        } catch (URISyntaxException e) {
          LOG.error(String.format(INVALID_URL, url), e);
        }
      }
      LOG.info(BOOTSTRAP_COMPLETE);
      // The flag is set even if some URLs failed or were invalid, so those URLs are not retried.
      bootstrapFlag.setMigrationOccurred(1);
    } catch (Throwable e) {
      LOG.error(DEFAULT_ERROR, e);
    }
  }

  /**
   * Package-private; the flag is keyed by the fixed prefix and name.
   */
  MigrationFlag getMigrationFlag() {
    return MIGRATION_FLAG_HANDLER.getMigrationFlag(BOOTSTRAP_PREFIX, BOOTSTRAP_NAME);
  }
}
