package com.vmware.ph.phservice.collector.core;

import com.vmware.ph.phservice.collector.scheduler.CollectionSchedule;

import java.util.Set;

public interface CollectorProvider {
   /**
    * @return whether enough data has been provided to be able to produce Collector objects.
    */
   boolean isActive();

   /**
    * Provides Collector object for the particular collection schedule. If the CollectorProvider
    * decides that there should be no scheduled work for the given schedule, it might return null.
    */
   Collector getCollector(CollectionSchedule collectionSchedule);

   /**
    * Provides the collection schedules to be run as specified in the CollectorProvider
    */
   Set<CollectionSchedule> getCollectorSchedules();
}
