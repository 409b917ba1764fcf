/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the marker of the API version the client speaks.
 */
package com.vmware.vim.binding.vim.version;

public final class version8 {
   private version8() {
   }
}
