// Stand-in for the platform's ServiceContextProvider: the service context of the thread's current user.
package com.torneno.services.spring;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;

public class ServiceContextProvider {

  public ServiceContext get() {
    return new ServiceContext(SpringSecurityContextHelper.getCurrentUsername());
  }
}
