/*
 * Supplies the host name, port and API path of the phone-home server.
 */
package com.vmware.ph.nonintrusivecollector.config;

public interface PlatformServerPropertiesProvider {
   public String getPhoneHomeServerHostname();

   public int getPhoneHomeServerPort();

   public String getPhoneHomeServerApiPath();

}
