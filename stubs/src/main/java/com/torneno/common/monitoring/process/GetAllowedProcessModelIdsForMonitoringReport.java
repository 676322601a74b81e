// Stand-in for the platform's GetAllowedProcessModelIdsForMonitoringReport: which process models a user may see in a report.
package com.torneno.common.monitoring.process;

import com.torneno.security.auth.SecurityContext;
import com.torneno.suiteapi.common.PlatformData;

import java.util.Optional;

public class GetAllowedProcessModelIdsForMonitoringReport {
  /** The ids of the application's models; the admin may see every one, so without an appId nothing is restricted (empty). */
  public Optional<Long[]> deriveAllowedProcessModelsIds(SecurityContext securityContext, Long appId, boolean forReport) {
    if (appId == null) {
      return Optional.empty();
    }
    return Optional.of(PlatformData.rows("processModels").stream()
        .filter(model -> appId.equals(Long.valueOf(model[4])))
        .map(model -> Long.valueOf(model[0]))
        .toArray(Long[]::new));
  }
}
