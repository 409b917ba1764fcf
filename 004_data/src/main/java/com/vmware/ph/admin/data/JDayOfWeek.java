/*
 * Days of the week, Sunday first, used by the schedule classes.
 */
package com.vmware.ph.admin.data;

public enum JDayOfWeek {
   Sunday,
   Monday,
   Tuesday,
   Wednesday,
   Thursday,
   Friday,
   Saturday
}
