/*
 * Contract for a collector that runs one collection for a vCenter view into a staging folder.
 */
package com.vmware.ph.nonintrusivecollector;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.common.vsphere.vim.VcServerView;

import java.io.File;
import java.io.IOException;

public interface PlatformAwareCollector {

   public void collect(VcServerView vcView, final File stagingFolder) throws IOException, PhClientConnectionException;

}
