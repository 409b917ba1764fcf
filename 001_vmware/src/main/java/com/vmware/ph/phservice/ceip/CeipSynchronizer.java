package com.vmware.ph.phservice.ceip;

/**
 * This abstraction allows to schedule the synchronization of a default
 * implementation <code>CeipApi</code>.
 */
@Deprecated
public interface CeipSynchronizer {
   void start();

   void stop();
}
