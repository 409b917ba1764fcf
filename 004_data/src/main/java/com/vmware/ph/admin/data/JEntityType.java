/*
 * The two entity kinds that JEntity and its subclasses carry.
 */
package com.vmware.ph.admin.data;

public enum JEntityType {
   VC,
   ESX
}
