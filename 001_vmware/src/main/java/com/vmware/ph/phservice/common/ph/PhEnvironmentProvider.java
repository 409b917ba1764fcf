/*
 * Supplies the environment passed to each newly built client.
 */
package com.vmware.ph.phservice.common.ph;

import com.vmware.ph.client.api.impl.PhClientBuilder;

public interface PhEnvironmentProvider {
   PhClientBuilder.Environment getEnvironment();
}
