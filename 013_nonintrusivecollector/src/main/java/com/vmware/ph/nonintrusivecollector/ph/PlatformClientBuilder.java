/*
 * Builds a phone-home client from the server hostname, port and API path given by the properties
 * provider. It passes them to PhClientBuilder.create as ph-server.* properties, attaches a proxy
 * only when one is given, and always enables HTTPS.
 */
package com.vmware.ph.nonintrusivecollector.ph;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.impl.PhClientBuilder;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.nonintrusivecollector.config.PlatformServerPropertiesProvider;

import java.util.Properties;

public class PlatformClientBuilder {
   private final PlatformServerPropertiesProvider platformPropertiesProvider;

   public PlatformClientBuilder(PlatformServerPropertiesProvider platformPropertiesProvider) {
      this.platformPropertiesProvider = platformPropertiesProvider;
   }

   public PhClient buildClient(ProxySettings proxySettings) {
      Properties uploadProps = new Properties();

      String host = platformPropertiesProvider.getPhoneHomeServerHostname();
      int port = platformPropertiesProvider.getPhoneHomeServerPort();
      String apiServerPath = platformPropertiesProvider.getPhoneHomeServerApiPath();

      uploadProps.put("ph-server.hostname", host);
      // The port is stored as a String because Properties.getProperty returns null for non-String
      // values.
      uploadProps.put("ph-server.port", "" + port);
      uploadProps.put("ph-server.path", apiServerPath);

      PhClientBuilder builder = PhClientBuilder.create(uploadProps);

      // A null proxySettings leaves the builder's own proxy default in place.
      if (proxySettings != null) {
         builder.setProxySettings(proxySettings);
      }
      builder.enableHttps();

      return builder.build();
   }
}
