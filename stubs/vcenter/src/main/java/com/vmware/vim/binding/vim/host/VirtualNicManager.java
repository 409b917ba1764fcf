/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a host's virtual NIC manager.
 */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("HostVirtualNicManager")
public interface VirtualNicManager extends ManagedObject {

   NetConfig queryNetConfig(String nicType) throws HostConfigFault;

   /**
    * Only management is defined here; the vSphere API's NIC types also include vmotion and others.
    */
   enum NicType {
      management
   }

   class NetConfig {
      private VirtualNic[] candidateVnic;
      private String[] selectedVnic;

      public VirtualNic[] getCandidateVnic() {
         return candidateVnic;
      }

      public void setCandidateVnic(VirtualNic[] candidateVnic) {
         this.candidateVnic = candidateVnic;
      }

      public String[] getSelectedVnic() {
         return selectedVnic;
      }

      public void setSelectedVnic(String[] selectedVnic) {
         this.selectedVnic = selectedVnic;
      }
   }
}
