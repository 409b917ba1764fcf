/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the licence manager and its licence info.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("LicenseManager")
public interface LicenseManager extends ManagedObject {

   /**
    * Keeps only key, edition key and name; the vSphere API's licence info also has the total and
    * used counts, which this stub leaves out.
    */
   class LicenseInfo extends DynamicData {
      private String licenseKey;
      private String editionKey;
      private String name;

      public String getLicenseKey() {
         return licenseKey;
      }

      public void setLicenseKey(String licenseKey) {
         this.licenseKey = licenseKey;
      }

      public String getEditionKey() {
         return editionKey;
      }

      public void setEditionKey(String editionKey) {
         this.editionKey = editionKey;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }
}
