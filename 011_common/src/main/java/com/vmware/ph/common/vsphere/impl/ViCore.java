/*
 * Holds a service registry and an SSO service given at construction and returns them unchanged;
 * neither value is checked for null.
 */
package com.vmware.ph.common.vsphere.impl;

import com.vmware.ph.common.vsphere.ServiceRegistry;
import com.vmware.ph.common.vsphere.SsoService;

public final class ViCore {
   private final ServiceRegistry serviceRegistry;
   private final SsoService ssoService;

   public ViCore(ServiceRegistry registry, SsoService sso) {
      this.serviceRegistry = registry;
      this.ssoService = sso;
   }

   public ServiceRegistry getServiceRegistry() {
      return this.serviceRegistry;
   }

   public SsoService getSsoService() {
      return this.ssoService;
   }
}
