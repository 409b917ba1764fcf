/*
 * Adds, to the enabled flag and schedule, accessors for the last collection timestamp and for two
 * intervals in seconds: schedule checking and backoff after unexpected errors.
 */
package com.vmware.ph.nonintrusivecollector.config;

public interface ScheduleConfigurationManager extends UserCollectorConfig {
   public long getTimestampOfLastCollection();

   public void setTimestampOfLastCollection(long timestamp);

   public long getScheduleCheckInterval();

   public void setScheduleCheckInterval(long seconds);

   public long getUnexpectedErrorBackoffInterval();

   public void setUnexpectedErrorBackoffInterval(long seconds);
}
