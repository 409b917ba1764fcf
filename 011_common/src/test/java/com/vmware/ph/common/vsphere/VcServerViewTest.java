/*
 * Tests VcServerView creation through VcServerViewFactory against a server whose expected contents
 * are written as one JSON inventory before all tests. Each test builds a factory with an
 * SslTrustType and opens a view with password credentials or an SsoService. It then reads the
 * service content or runs InventoryHelper lookups, and stops the view. The last test checks
 * DefaultThumbprintVerifier directly, then TRUST_THUMBPRINT connections that must be accepted or
 * rejected.
 */
package com.vmware.ph.common.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.ph.common.SslTrustType;
import com.vmware.ph.common.settings.VimConnectionConfig;
import com.vmware.ph.common.vsphere.impl.DefaultThumbprintVerifier;
import com.vmware.ph.common.vsphere.impl.InventoryHelper;
import com.vmware.ph.common.vsphere.impl.ThumbprintVerifierFactory;
import com.vmware.ph.common.vsphere.impl.VcServerViewFactory;
import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.ph.dataset.ProductVersion;
import com.vmware.ph.exceptions.system.ConnectionException;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier.Result;
import com.vmware.vim.vmomi.client.http.impl.AllowAllThumbprintVerifier;

/** vCenter access through VcServerView against the vCenter stand-in, with an inventory that the test writes. */
class VcServerViewTest {

   static final URI ADDRESS = URI.create("https://127.0.0.1:8443/sdk");
   /**
    * Written into the inventory in upper case; the verifier test compares it against a lowercased,
    * padded copy.
    */
   static final String THUMBPRINT = "11:22:33:44:55:66:77:88:99:00:AA:BB:CC:DD:EE:FF:11:22:33:44";

   /**
    * The inventory has one user and two datacenters. dc1 holds VM a, VM b in folder sub, and hosts
    * esx1 and esx2. dc2 holds VM c. The lookup test relies on this layout.
    */
   @BeforeAll
   static void writeInventory(@TempDir File tmp) throws Exception {
      File inventory = new File(tmp, "inventory.json");
      Files.write(inventory.toPath(), ("{\"url\":\"" + ADDRESS + "\",\"thumbprint\":\"" + THUMBPRINT + "\","
            + "\"about\":{\"version\":\"7.0.3\",\"instanceUuid\":\"vc-uuid-1\"},"
            + "\"users\":[{\"name\":\"admin\",\"password\":\"secret\"}],"
            + "\"datacenters\":[{\"name\":\"dc1\",\"vmFolder\":{\"vms\":[{\"name\":\"a\",\"config\":{\"instanceUuid\":\"uuid-a\"}}],"
            + "\"folders\":[{\"name\":\"sub\",\"vms\":[{\"name\":\"b\",\"config\":{\"instanceUuid\":\"uuid-b\"}}]}]},"
            + "\"hosts\":[{\"name\":\"esx1\"},{\"name\":\"esx2\"}]},"
            + "{\"name\":\"dc2\",\"folder\":\"emea\",\"vmFolder\":{\"vms\":[{\"name\":\"c\",\"config\":{\"instanceUuid\":\"uuid-c\"}}]}}]}").getBytes(StandardCharsets.UTF_8));
      System.setProperty("vcenter.inventory", inventory.getPath());
   }

   @AfterAll
   static void forgetInventory() {
      // Clearing the property keeps this path from reaching later test classes in the same JVM.
      System.clearProperty("vcenter.inventory");
   }

   private static VcServerViewFactory factory(SslTrustType trust) {
      // The supplier builds a new VimConnectionConfig, from a default one plus the requested trust
      // type, on each call.
      return new VcServerViewFactory(() -> new VimConnectionConfig(new VimConnectionConfig(), trust));
   }

   private static VcServerView connect(URI address, String password) throws Exception {
      // Only the address and password vary: user admin, locale en and product version 7.0.3 are
      // fixed. The third ConnectionConfig argument, which takes a thumbprint in the thumbprint
      // test, is null.
      return factory(SslTrustType.TRUST_SERVER_CERTIFICATE).createVcView(new ConnectionConfig(address, null, null,
            new ProductVersion("7.0.3")), VcServerView.getTheVimVmodlVersionWeUse(),
            Credentials.passwordAuthn("admin", password), "en");
   }

   @Test
   void logsInReadsTheServiceContentAndTheInventoryAndLogsOut() throws Exception {
      VcServerView view = connect(ADDRESS, "secret");
      try {
         assertEquals("vc-uuid-1", view.getConnectionContext().getSic().getAbout().getInstanceUuid());
         ManagedObjectReference[] hosts = InventoryHelper.retrieveAllHosts(view);
         // Only dc1 lists hosts, so exactly two come back.
         assertEquals(2, hosts.length);
         assertEquals("HostSystem", hosts[0].getType());
         ManagedObjectReference a = InventoryHelper.lookupVmInVc(view, "uuid-a");
         ManagedObjectReference b = InventoryHelper.lookupVmInVc(view, "uuid-b");
         assertEquals("VirtualMachine", a.getType());
         // uuid-b sits in the nested folder sub, so the lookup must descend into child folders and
         // return a reference distinct from a's.
         assertTrue(b != null && !b.equals(a));
         // uuid-c lies in the second datacenter; an unknown uuid gives null, not an exception.
         assertNotNull(InventoryHelper.lookupVmInVc(view, "uuid-c"));
         assertNull(InventoryHelper.lookupVmInVc(view, "uuid-unknown"));
      } finally {
         view.stop();
      }
   }

   @Test
   void aWrongPasswordOrAddressFails() {
      // A password that doesn't match the inventory user surfaces as InvalidLogin; an address
      // other than the inventory's gives ConnectionException.
      assertThrows(InvalidLogin.class, () -> connect(ADDRESS, "wrong"));
      assertThrows(ConnectionException.class, () -> connect(URI.create("https://127.0.0.1:9443/sdk"), "secret"));
   }

   @Test
   void logsInWithTheTokenOfTheCallersSsoService() throws Exception {
      SamlToken token = () -> new Date(System.currentTimeMillis() + 60_000);
      ClientConfiguration.AuthenticationData auth = new ClientConfiguration.AuthenticationData(token,
            KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
      // Only the two token methods return data, and both return the same token. The token and
      // admin services stay null, so this login path works without them.
      SsoService sso = new SsoService() {
         @Override
         public SecurityTokenService getTokenService() {
            return null;
         }

         @Override
         public AdminClient getAdminService() {
            return null;
         }

         @Override
         public ClientConfiguration.AuthenticationData getAuthenticationToken() {
            return auth;
         }

         @Override
         public ClientConfiguration.AuthenticationData acquireToken(TokenSpec tokenSpec) {
            return auth;
         }
      };
      // No product version or locale is passed, yet the version is read back from the server's
      // about data.
      VcServerView view = factory(SslTrustType.TRUST_SERVER_CERTIFICATE).createVcView(new ConnectionConfig(ADDRESS,
            null, null, null), VcServerView.getTheVimVmodlVersionWeUse(), sso, null);
      assertEquals("7.0.3", view.getConnectionContext().getSic().getAbout().getVersion());
      view.stop();
   }

   @Test
   void thumbprintsAreCheckedWhenTrustedByThumbprint() throws Exception {
      // The lowercased, space-padded expected value still matches, so comparison ignores case and
      // surrounding whitespace.
      DefaultThumbprintVerifier verifier = new DefaultThumbprintVerifier(" " + THUMBPRINT.toLowerCase() + " ");
      assertEquals(Result.MATCH, verifier.verify(THUMBPRINT));
      assertEquals(Result.MISMATCH, verifier.verify("00:00"));
      // With no expected thumbprint the answer is UNKNOWN rather than MISMATCH.
      assertEquals(Result.UNKNOWN, new DefaultThumbprintVerifier(null).verify(THUMBPRINT));
      assertTrue(ThumbprintVerifierFactory.createVerifier("insecure") instanceof AllowAllThumbprintVerifier);

      // Both the real thumbprint and the value trust let the connection open; each view is stopped
      // at once.
      for (String trusted : Arrays.asList(THUMBPRINT, "trust")) {
         factory(SslTrustType.TRUST_THUMBPRINT).createVcView(new ConnectionConfig(ADDRESS, null, trusted, null),
               VcServerView.getTheVimVmodlVersionWeUse(), Credentials.passwordAuthn("admin", "secret"), "en").stop();
      }
      assertThrows(ConnectionException.class, () -> factory(SslTrustType.TRUST_THUMBPRINT).createVcView(
            new ConnectionConfig(ADDRESS, null, "00:11", null), VcServerView.getTheVimVmodlVersionWeUse(),
            Credentials.passwordAuthn("admin", "secret"), "en"));
   }
}
