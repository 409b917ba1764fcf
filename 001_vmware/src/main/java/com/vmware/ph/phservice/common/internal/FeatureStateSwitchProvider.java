package com.vmware.ph.phservice.common.internal;

/**
 * Interface used to enable or disable a given feature.
 *
 */
public interface FeatureStateSwitchProvider {

   /**
    * Gets current state of a given feature.
    */
   boolean getFeatureState();
}
