/*
 * Creates the general client for a collector and the RTS and DAP clients.
 */
package com.vmware.ph.phservice.common.ph;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;

public interface PhClientFactory {

   PhClient createPhClient(Collector collector);

   PhRtsClient createPhRtsClient();

   PhDapClient createPhDapClient();
}
