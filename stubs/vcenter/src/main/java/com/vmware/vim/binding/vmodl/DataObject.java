/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the base of the data objects that travel between client and server.
 */
package com.vmware.vim.binding.vmodl;

public class DataObject {
}
