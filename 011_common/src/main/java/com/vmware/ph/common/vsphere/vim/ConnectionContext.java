package com.vmware.ph.common.vsphere.vim;

import com.vmware.vim.vmomi.client.Client;

/**
 * The context of the connection to a certain server.
 */
public abstract class ConnectionContext {

   private final Client vmomiClient;

   public ConnectionContext(Client vmomiClient) {
      this.vmomiClient = vmomiClient;
   }

   /**
    * @return Client the vmomi client to use for communicating this server.
    */
   public Client getVmomiClient() {
      return vmomiClient;
   }
}
