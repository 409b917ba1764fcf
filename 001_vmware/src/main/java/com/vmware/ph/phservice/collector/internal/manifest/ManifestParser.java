package com.vmware.ph.phservice.collector.internal.manifest;

import com.vmware.ph.phservice.collector.scheduler.CollectionSchedule;

import java.util.Set;

/**
 * Parses Manifest from a string.
 */
public interface ManifestParser {
   
   /**
    * @return true if the manifest parsing is applicable to the <code>manifestContent</code> format
    */
   boolean isApplicable(String manifestContent);
   
   /**
    * Constructs a manifest from a string representation.
    * 
    * @param manifestContent a string containing the manifest.
    * @param collectionSchedule the schedule that this manifest should be collected with.
    * @return the parsed manifest.
    */
   Manifest getManifest(String manifestContent, CollectionSchedule collectionSchedule);
   
   /**
    * @param manifestContent a string containing the manifest.
    * @return the listed collection schedules in the manifestContent
    */
   Set<CollectionSchedule> getManifestSchedules(String manifestContent);
}
