/*
 * Builds a ViCore from settings stored under the given file system layout. The service registry
 * configuration is loaded and turned into a lookup-service-backed registry, secured by an optional
 * trusted certificate and an optional thumbprint. The solution key pair is loaded as solution
 * credentials, and both the registry and the credentials feed SSO service discovery.
 */
package com.vmware.ph.common.vsphere.impl;

import com.vmware.ph.common.FileSystemLayout;
import com.vmware.ph.common.vsphere.Credentials;
import com.vmware.ph.common.vsphere.ServiceRegistry;
import com.vmware.ph.common.vsphere.ServiceRegistryConfigSerializer;
import com.vmware.ph.common.vsphere.ServiceRegistryConfiguration;
import com.vmware.ph.utils.ToKeyStore;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public final class ViCoreServicesFactory {

   public static ViCore createViCoreFromProgramSettings(
         FileSystemLayout fsLayout) throws IOException {

      // The registry and the credentials must both exist before SSO discovery, which takes them as
      // its inputs.
      ServiceRegistry registry = createRegistry(fsLayout);
      Credentials credentials = loadPhSolutionKey(fsLayout);
      SsoServiceAccess ssoAccess = SsoServiceAccess
               .createDiscover(registry, credentials);
      return new ViCore(registry, ssoAccess);
   }

   private static ServiceRegistry createRegistry(FileSystemLayout fsLayout) {

      ServiceRegistryConfiguration srCfg = new ServiceRegistryConfigSerializer(
               fsLayout).load();
      // Each trust option is independent: a missing certificate or thumbprint becomes null rather
      // than an empty store or verifier, and is passed on as is.
      KeyStore trustStore = (srCfg.getTrustedCertificate() == null) ? null
               : ToKeyStore.fromCertificates(new X509Certificate[] {
                        srCfg.getTrustedCertificate() });
      ThumbprintVerifier verifier = (srCfg.getTrustedThumbprint() == null) ? null
               : ThumbprintVerifierFactory.createVerifier(srCfg
                        .getTrustedThumbprint());
      // Only v5x produces a registry; v60 is recognised but refused, and any other id fails with
      // its value in the message.
      switch (srCfg.getvSphereVersion()) {
      case v5x:
         LookupServiceAccess lsAccess = new LookupServiceAccess(
                  srCfg.getRegistryServiceAddress(), trustStore, verifier);
         return new LookupServiceRegistry(lsAccess.getLookupService());
      case v60:
         throw new UnsupportedOperationException();
      default:
         throw new IllegalStateException(String.format(
                  "Unexpected vSphere version id: %s",
                  srCfg.getvSphereVersion()));
      }
   }

   private static Credentials loadPhSolutionKey(FileSystemLayout fsLayout)
            throws IOException {

      // The key and certificate are read from the solution id key store location and wrapped as
      // solution authentication credentials; read failures surface as IOException.
      KeyCertPair keyCert = KeyCertPersistence.load(fsLayout
               .getSolutionIdKeyStore());
      return Credentials.solutionAuthn(keyCert.getPrivateKey(),
               keyCert.getCertificate());
   }
}
