package com.vmware.ph.phservice.common.internal.obfuscation;

/**
 * An obfuscation rule could not be applied.
 */
public class ObfuscationException extends Exception {

   private static final long serialVersionUID = 1L;
}
