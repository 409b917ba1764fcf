/*
 * Proxy settings that also record which discovery source produced them. The no-argument form
 * stands for a direct connection and has a null origin.
 */
package com.vmware.ph.client.common.ps;

import com.vmware.ph.common.net.ProxySettings;

/**
 * Describes proxy settings with its source.
 *
 */
public class ProxySettingsWithOrigin extends ProxySettings {
   /**
    * Marked transient, so the origin is left out of Java serialization.
    */
   private final transient String source;

   /**
    * Default constructor for direct connection.
    */
   public ProxySettingsWithOrigin() {
      source = null;
   }

   public ProxySettingsWithOrigin(String hostname, int port, String username, String password, String source) {
      super(hostname, port, username, password);
      this.source = source;
   }

   public String getOrigin() {
      return source;
   }
}
