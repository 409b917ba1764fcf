/*
 * Builds the three client kinds from four providers that are stored once at construction and
 * shared by every client made afterwards. Each create method reads the environment from the
 * environment provider at call time, so a new client uses whatever environment that provider
 * returns at that moment.
 */
package com.vmware.ph.phservice.common.ph;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.impl.PhClientBuilder;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.config.ceip.CeipConfigProvider;

public final class DefaultPhClientFactory implements PhClientFactory {

   private final PhEnvironmentProvider _environmentProvider;
   private final PayloadAuditPersisterProvider _payloadAuditPersisterProvider;
   private final ProxySettingsProvider _proxySettingsProvider;
   private final CeipConfigProvider _ceipConfigProvider;

   public DefaultPhClientFactory(
         PhEnvironmentProvider environmentProvider,
         PayloadAuditPersisterProvider payloadAuditPersisterProvider,
         ProxySettingsProvider proxySettingsProvider,
         CeipConfigProvider ceipConfigProvider) {
      _environmentProvider = environmentProvider;
      _payloadAuditPersisterProvider = payloadAuditPersisterProvider;
      _proxySettingsProvider = proxySettingsProvider;
      _ceipConfigProvider = ceipConfigProvider;
   }

   @Override
   public PhClient createPhClient(Collector collector) {
      PhClientBuilder builder
            = PhClientBuilder.create(_environmentProvider.getEnvironment(), collector);

      // A null proxy provider skips this setter and leaves the builder's default. The RTS and DAP
      // constructors below still receive the field as is, null included.
      if (_proxySettingsProvider != null) {
         builder.setProxyProvider(_proxySettingsProvider);
      }

      // The persister is fetched again for each new client, so the provider's current value is
      // used. A null provider skips the setter.
      if (_payloadAuditPersisterProvider != null) {
         builder.setPayloadAuditPersister(
               _payloadAuditPersisterProvider.getPayloadAuditPersister());
      }

      // Unlike the proxy and persister providers, the CEIP provider is set with no null check.
      builder.setCeipConfigProvider(_ceipConfigProvider);

      return builder.build();
   }

   @Override
   public PhRtsClient createPhRtsClient() {
      return new PhRtsClient(_environmentProvider.getEnvironment(),
            _proxySettingsProvider,
            _ceipConfigProvider);
   }

   @Override
   public PhDapClient createPhDapClient() {
      return new PhDapClient(_environmentProvider.getEnvironment(),
            _proxySettingsProvider,
            _ceipConfigProvider);
   }
}
