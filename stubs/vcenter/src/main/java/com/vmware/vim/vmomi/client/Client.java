/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the client of one vCenter. Behind it
 * is the in-memory vCenter of stubs.vcenter.Vcenter, whose inventory is read from the JSON file that the system
 * property vcenter.inventory names; the client reaches it only at the address that the inventory gives.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.exception.ClientException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStoreException;

import stubs.vcenter.Vcenter;

public class Client {
   private final URI endpoint;
   private final HttpConfiguration httpConfiguration;
   private volatile UserSession session;
   private volatile boolean shutdown;

   private Client(URI endpoint, HttpClientConfiguration configuration) {
      this.endpoint = endpoint;
      this.httpConfiguration = configuration.getHttpConfiguration();
   }

   public static class Factory {
      public static Client createClient(URI endpoint, Class<?> versionClass, HttpClientConfiguration configuration) {
         return new Client(endpoint, configuration);
      }
   }

   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
      return Vcenter.get().createStub(type, ref, this);
   }

   /**
    * Checks, before each call, that the vCenter is at this client's address and that its certificate is trusted.
    *
    * @return the vCenter
    */
   public Vcenter connect() {
      Vcenter vcenter = Vcenter.get();
      if (shutdown) {
         throw new ClientException("The client is shut down.");
      }
      if (!vcenter.getUrl().equals(endpoint)) {
         throw new ClientException("No vCenter at " + endpoint);
      }
      if (httpConfiguration != null && httpConfiguration.getThumbprintVerifier() != null) {
         ThumbprintVerifier.Result result = httpConfiguration.getThumbprintVerifier().verify(vcenter.getThumbprint());
         if (result != ThumbprintVerifier.Result.MATCH) {
            throw new ClientException("Server certificate with thumbprint " + vcenter.getThumbprint() + " is not trusted: " + result);
         }
      } else if (httpConfiguration != null && httpConfiguration.getTrustStore() != null) {
         try {
            if (vcenter.getCertificate() == null
                  || httpConfiguration.getTrustStore().getCertificateAlias(vcenter.getCertificate()) == null) {
               throw new ClientException("Server certificate is not in the trust store.");
            }
         } catch (KeyStoreException e) {
            throw new ClientException(e.getMessage());
         }
      }
      return vcenter;
   }

   public UserSession getSession() {
      return session;
   }

   public void setSession(UserSession session) {
      this.session = session;
   }

   /** Ends the client; ESX endpoints that started with the vCenter stand-in stop with it. */
   public void shutdown() {
      shutdown = true;
      session = null;
      Vcenter.stopStartedEsxHosts();
   }

   public Binding getBinding() {
      return () -> endpoint;
   }

   /** Where the client sends its calls. */
   public interface Binding {
      URI getEndpointUri();
   }
}
