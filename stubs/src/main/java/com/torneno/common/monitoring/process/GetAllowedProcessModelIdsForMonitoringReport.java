// Stand-in for the platform's GetAllowedProcessModelIdsForMonitoringReport: which process models a user may see in a report.
package com.torneno.common.monitoring.process;

import com.torneno.security.auth.SecurityContext;

import java.util.Optional;

public class GetAllowedProcessModelIdsForMonitoringReport {
  /** Empty: no restriction on the process models. */
  public Optional<Long[]> deriveAllowedProcessModelsIds(SecurityContext securityContext, Long appId, boolean forReport) {
    return Optional.empty();
  }
}
