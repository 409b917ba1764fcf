/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the licence assignment manager.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("LicenseAssignmentManager")
public interface LicenseAssignmentManager extends ManagedObject {

   /** The assignments of the entity, or of all entities for null. */
   LicenseAssignment[] queryAssignedLicenses(String entityId);

   class LicenseAssignment extends DynamicData {
      private String entityId;
      private String entityDisplayName;
      public LicenseManager.LicenseInfo assignedLicense;

      public String getEntityId() {
         return entityId;
      }

      public void setEntityId(String entityId) {
         this.entityId = entityId;
      }

      public String getEntityDisplayName() {
         return entityDisplayName;
      }

      public void setEntityDisplayName(String entityDisplayName) {
         this.entityDisplayName = entityDisplayName;
      }

      public LicenseManager.LicenseInfo getAssignedLicense() {
         return assignedLicense;
      }

      public void setAssignedLicense(LicenseManager.LicenseInfo assignedLicense) {
         this.assignedLicense = assignedLicense;
      }
   }
}
