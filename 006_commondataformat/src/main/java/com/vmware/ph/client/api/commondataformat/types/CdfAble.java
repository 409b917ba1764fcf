package com.vmware.ph.client.api.commondataformat.types;

/**
 * Marks an object of the common data format that a CDF serializer can write.
 */
public interface CdfAble {
}
