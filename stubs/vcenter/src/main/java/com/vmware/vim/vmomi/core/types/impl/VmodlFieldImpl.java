/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a field of a data object.
 */
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

public class VmodlFieldImpl implements VmodlField {
   private String name;
   private VmodlType type;
   private VmodlVersion version;

   @Override
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @Override
   public VmodlType getType() {
      return type;
   }

   public void setType(VmodlType type) {
      this.type = type;
   }

   @Override
   public VmodlVersion getVersion() {
      return version;
   }

   public void setVersion(VmodlVersion version) {
      this.version = version;
   }
}
