/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the service instance's content: the references to the managers and the about info.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds just four manager references and the about info, fixed at construction; the vSphere API's
 * content also has others, such as the licence manager, which this stub does not carry.
 */
public class ServiceInstanceContent {
   private final ManagedObjectReference rootFolder;
   private final ManagedObjectReference sessionManager;
   private final ManagedObjectReference viewManager;
   private final ManagedObjectReference propertyCollector;
   private final AboutInfo about;

   public ServiceInstanceContent(ManagedObjectReference rootFolder, ManagedObjectReference sessionManager,
         ManagedObjectReference viewManager, ManagedObjectReference propertyCollector, AboutInfo about) {
      this.rootFolder = rootFolder;
      this.sessionManager = sessionManager;
      this.viewManager = viewManager;
      this.propertyCollector = propertyCollector;
      this.about = about;
   }

   public ManagedObjectReference getRootFolder() {
      return rootFolder;
   }

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public ManagedObjectReference getViewManager() {
      return viewManager;
   }

   public ManagedObjectReference getPropertyCollector() {
      return propertyCollector;
   }

   public AboutInfo getAbout() {
      return about;
   }
}
