/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): what a requested token should be like.
 */
package com.vmware.vim.sso.client;

public class TokenSpec {
}
