/*
 * A source of candidate proxy settings. Each implementation returns a collection of options that
 * carry their origin.
 */
package com.vmware.ph.client.common.ps;

import java.util.Collection;
import java.util.Collections;

public interface ProxySettingsProvider {

   Collection<ProxySettingsWithOrigin> getOptions();

   /**
    * Represents a direct connection as a single option built by the no-argument constructor, which
    * has a null origin.
    */
   ProxySettingsProvider DIRECT_CONN_PROVIDER = new ProxySettingsProvider() {
      @Override
      public Collection<ProxySettingsWithOrigin> getOptions() {
         ProxySettingsWithOrigin ps = new ProxySettingsWithOrigin();
         return Collections.singletonList(ps);
      }
   };
}
