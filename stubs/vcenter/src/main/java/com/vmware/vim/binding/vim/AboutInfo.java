/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the server's product name, version and instance id.
 */
package com.vmware.vim.binding.vim;

/**
 * Only six of the properties of the vSphere API's AboutInfo are here; the library's class also has
 * ones such as vendor, osType, apiType and productLineId.
 */
public class AboutInfo extends com.vmware.vim.binding.vmodl.DynamicData {
   private String name;
   private String fullName;
   private String version;
   private String build;
   private String apiVersion;
   private String instanceUuid;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getFullName() {
      return fullName;
   }

   public void setFullName(String fullName) {
      this.fullName = fullName;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getBuild() {
      return build;
   }

   public void setBuild(String build) {
      this.build = build;
   }

   public String getApiVersion() {
      return apiVersion;
   }

   public void setApiVersion(String apiVersion) {
      this.apiVersion = apiVersion;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }
}
