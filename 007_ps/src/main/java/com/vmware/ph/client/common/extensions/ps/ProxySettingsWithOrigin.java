/*
 * Adds a source label to ProxySettings, which Java serialization skips because the field is
 * transient. toString lists the fields by reflection plus the source, leaving out the password.
 */
package com.vmware.ph.client.common.extensions.ps;

import com.vmware.ph.common.net.ProxySettings;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Extends {@link ProxySettings} with an information about the origin of the proxy configuration.
 *
 */
public class ProxySettingsWithOrigin extends ProxySettings {
   private final transient String source;

   /**
    * Leaves source null. DIRECT_CONN_PROVIDER builds its single option this way.
    */
   public ProxySettingsWithOrigin() {
      this.source = null;
   }

   public ProxySettingsWithOrigin(String hostname, int port, String username, String password, String source) {
      super(hostname, port, username, password);

      this.source = source;
   }

   public String getOrigin() {
      return this.source;
   }

   @Override
   public String toString() {
      ReflectionToStringBuilder reflectionToStringBuilder =
            new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);

      // ReflectionToStringBuilder skips transient fields by default, so source must be appended
      // explicitly.
      reflectionToStringBuilder.append("source", this.source);

      // Field exclusion takes effect when toString runs, so it still applies after the append.
      reflectionToStringBuilder.setExcludeFieldNames(new String[] {"password"});

      return reflectionToStringBuilder.toString();
   }
}
