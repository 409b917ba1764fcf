/*
 * Supplies a PAC script URL; callers here read null as meaning no script.
 */
package com.vmware.ph.client.common.ps.discovery.wpad;

import com.vmware.ph.client.common.ps.discovery.wpad.exceptions.WpadException;

import java.net.URL;

public interface PacScriptDiscoverer {
    URL discoverPacScript() throws WpadException;
}
