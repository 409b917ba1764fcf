/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the internal content of the service instance.
 */
package com.vmware.vim.binding.vim;

public class InternalServiceInstanceContent {
}
