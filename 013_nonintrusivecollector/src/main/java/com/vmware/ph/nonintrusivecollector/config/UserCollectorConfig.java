package com.vmware.ph.nonintrusivecollector.config;

/*
 * Describes whether a data collector is enabled and when it should collect data.
 */
public interface UserCollectorConfig {
   /**
    * Tells whether a collector is enabled and what schedule it runs on.
    */
   boolean isEnabled();

   void setEnabled(boolean value);

   String getSchedule();

   void setSchedule(String value);
}
