package com.vmware.ph.phservice.common.internal.obfuscation;

/**
 * Remembers the obfuscated form of the values an obfuscation rule has seen.
 */
public interface ObfuscationCache {
}
