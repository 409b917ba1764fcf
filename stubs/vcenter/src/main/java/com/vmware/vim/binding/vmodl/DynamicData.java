/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a data object that may carry properties beyond its type's.
 */
package com.vmware.vim.binding.vmodl;

public class DynamicData extends DataObject {
   private String dynamicType;
   private DynamicProperty[] dynamicProperty;

   public String getDynamicType() {
      return dynamicType;
   }

   public void setDynamicType(String dynamicType) {
      this.dynamicType = dynamicType;
   }

   public DynamicProperty[] getDynamicProperty() {
      return dynamicProperty;
   }

   public void setDynamicProperty(DynamicProperty[] dynamicProperty) {
      this.dynamicProperty = dynamicProperty;
   }
}
