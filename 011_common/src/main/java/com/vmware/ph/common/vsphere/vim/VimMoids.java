/*
 * Fixed managed object ids of vSphere singleton services, so they can be addressed without a
 * lookup; VcServerView uses SESSION_MANAGER this way at login.
 */
package com.vmware.ph.common.vsphere.vim;

public interface VimMoids {

   String SERVICE_INSTANCE = "ServiceInstance";
   String SESSION_MANAGER = "SessionManager";
   String DIAGNOSTIC_MANAGER = "DiagMgr";
   String AUTHORIZATION_MANAGER = "AuthorizationManager";
   String LICENSE_MANAGER = "LicenseManager";
   String LICENSE_ASSIGNMENT_MANAGER = "LicenseAssignmentManager";
   String EVENT_MANAGER = "EventManager";
   String ALARM_MANAGER = "AlarmManager";
   String TASK_MANAGER = "TaskManager";
   String EXTENSION_MANAGER = "ExtensionManager";

}
