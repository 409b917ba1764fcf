/*
 * Deprecated enum of two collection periods: daily or weekly.
 */
package com.vmware.ph.phservice;

@Deprecated
public enum CollectionPeriod {
   DAILY,
   WEEKLY,
}
