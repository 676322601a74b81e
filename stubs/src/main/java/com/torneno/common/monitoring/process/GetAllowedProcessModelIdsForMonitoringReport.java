// Stand-in for the platform's GetAllowedProcessModelIdsForMonitoringReport: which process models a user may see in a report.
package com.torneno.common.monitoring.process;

import com.torneno.security.auth.SecurityContext;
import com.torneno.suiteapi.common.PlatformData;

import java.util.Optional;

public class GetAllowedProcessModelIdsForMonitoringReport {
  /** The ids of the application's models (of all models when appId is null); the admin may see every one. */
  public Optional<Long[]> deriveAllowedProcessModelsIds(SecurityContext securityContext, Long appId, boolean forReport) {
    return Optional.of(PlatformData.rows("processModels").stream()
        .filter(model -> appId == null || appId.equals(Long.valueOf(model[4])))
        .map(model -> Long.valueOf(model[0]))
        .toArray(Long[]::new));
  }
}
