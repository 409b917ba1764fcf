package com.vmware.ph.client.common.extensions.ps;

import java.util.Collection;
import java.util.Collections;

/**
 * Interface that injects a common contract for discovering proxy settings.
 *
 */
public interface ProxySettingsWithOriginProvider {

   /**
    * The option representing the client to not use a proxy but connect directly to the endpoint we want to communicate
    * to.
    */
   ProxySettingsWithOriginProvider DIRECT_CONN_PROVIDER = new ProxySettingsWithOriginProvider() {
      @Override
      public Collection<ProxySettingsWithOrigin> getOptions() {
         ProxySettingsWithOrigin ps = new ProxySettingsWithOrigin();
         return Collections.singletonList(ps);
      }
   };

   /**
    * Get the options for proxy settings the provider knows about.
    *
    * @return a collection of proxy configurations that the provider knows about.
    */
   Collection<ProxySettingsWithOrigin> getOptions();
}
