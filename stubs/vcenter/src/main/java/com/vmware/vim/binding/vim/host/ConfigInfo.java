/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): a host's configuration: certificate, product and network.
 */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.AboutInfo;

public class ConfigInfo {
   private byte[] certificate;
   private AboutInfo product;
   private NetworkInfo network;

   public byte[] getCertificate() {
      return certificate;
   }

   public void setCertificate(byte[] certificate) {
      this.certificate = certificate;
   }

   public AboutInfo getProduct() {
      return product;
   }

   public void setProduct(AboutInfo product) {
      this.product = product;
   }

   public NetworkInfo getNetwork() {
      return network;
   }

   public void setNetwork(NetworkInfo network) {
      this.network = network;
   }
}
