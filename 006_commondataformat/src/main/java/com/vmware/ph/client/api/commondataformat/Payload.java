/*
 * A payload's free-form data and resources, as two lists; Payload20 is the implementation that
 * callers build.
 */
package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.util.List;

/**
 * Aggregates free-form data and resources into a single payload.
 */
public interface Payload {

   List<FreeFormData> getFreeforms();

   List<Resource> getResources();
}
