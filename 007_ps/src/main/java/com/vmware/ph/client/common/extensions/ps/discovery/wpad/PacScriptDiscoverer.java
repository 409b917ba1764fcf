package com.vmware.ph.client.common.extensions.ps.discovery.wpad;

import com.vmware.ph.client.common.extensions.ps.discovery.wpad.exceptions.WpadException;

import java.net.URL;

public interface PacScriptDiscoverer {

   /**
    * Discovers a proxy PAC script URL.
    *
    * @return PAC script {@link URL} or {@code null}, if no PAC script is
    *         discovered.
    *
    * @throws WpadException
    *            In case of unexpected error.
    */
   public URL discoverPacScript() throws WpadException;
}
