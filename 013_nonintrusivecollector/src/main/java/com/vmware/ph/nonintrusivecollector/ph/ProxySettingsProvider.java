/*
 * A source of candidate proxy settings for reaching the server; DIRECT_CONN_PROVIDER offers one
 * null entry, meaning connect with no proxy.
 */
package com.vmware.ph.nonintrusivecollector.ph;

import java.util.Collection;
import java.util.Collections;

public interface ProxySettingsProvider {

   public static final ProxySettingsProvider DIRECT_CONN_PROVIDER =
         new ProxySettingsProvider() {

            @Override
            public Collection<ProxySettingsWithOrigin> getOptions() {
               return Collections.singletonList(null);
            }
         };

   Collection<ProxySettingsWithOrigin> getOptions();

}
