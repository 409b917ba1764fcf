/*
 * Single-method contract that yields an instance identifier as a String.
 */
package com.vmware.ph.nonintrusivecollector.config;

public interface InstanceIdProvider {
   public String readInstanceId();
}
