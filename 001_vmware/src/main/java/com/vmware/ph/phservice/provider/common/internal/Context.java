package com.vmware.ph.phservice.provider.common.internal;

/**
 * The context that a collection runs in, handed to each mapping of its results.
 */
public class Context {
}
