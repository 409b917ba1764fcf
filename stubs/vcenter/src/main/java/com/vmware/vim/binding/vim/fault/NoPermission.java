/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the fault of a call without the privilege it needs.
 */
package com.vmware.vim.binding.vim.fault;

public class NoPermission extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public NoPermission() {
   }

   public NoPermission(String message) {
      super(message);
   }

   private com.vmware.vim.binding.vmodl.ManagedObjectReference object;
   private String privilegeId;

   public NoPermission(com.vmware.vim.binding.vmodl.ManagedObjectReference object, String privilegeId) {
      super("Missing " + privilegeId);
      this.object = object;
      this.privilegeId = privilegeId;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getObject() {
      return object;
   }

   public String getPrivilegeId() {
      return privilegeId;
   }
}
