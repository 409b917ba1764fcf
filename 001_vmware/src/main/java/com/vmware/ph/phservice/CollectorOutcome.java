package com.vmware.ph.phservice;

@Deprecated
public enum CollectorOutcome {
   /**
    * No error of any kind has occurred during the collection.
    */
   PASSED,

   /**
    * Local error has occurred. Examples for such errors: wrong data format, invalid collector
    * configuration, insufficient local privileges for data collection, or any other exception or
    * failure.
    */
   LOCAL_ERROR,

   /**
    * Remote error has occurred, such as Query Service not supporting particular type, or an error
    * in the network.
    */
   REMOTE_ERROR,
}
