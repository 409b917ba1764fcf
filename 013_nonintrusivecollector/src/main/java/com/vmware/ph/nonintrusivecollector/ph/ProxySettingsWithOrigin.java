package com.vmware.ph.nonintrusivecollector.ph;

import com.vmware.ph.common.net.ProxySettings;

/**
 * Extension of ProxySettings that has a field describing the source of the
 * proxy. The source is never serialized (transient).
 *
 */
public class ProxySettingsWithOrigin extends ProxySettings {

   private final transient String source;

   /**
    * Origin is left null, so getOrigin returns null for instances built this way.
    */
   public ProxySettingsWithOrigin() {
      this.source = null;
   }

   public ProxySettingsWithOrigin(String hostname, int port, String username, String password,
         String source) {
      // Credentials are passed through as given; the providers here always pass null.
      super(hostname, port, username, password);
      this.source = source;
   }

   public String getOrigin() {
      return source;
   }
}
