/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): one property of an object that the property collector returns.
 */
package com.vmware.vim.binding.vmodl;

public class DynamicProperty {
   private String name;
   private Object val;

   public DynamicProperty(String name, Object val) {
      this.name = name;
      this.val = val;
   }

   public String getName() {
      return name;
   }

   public Object getVal() {
      return val;
   }
}
