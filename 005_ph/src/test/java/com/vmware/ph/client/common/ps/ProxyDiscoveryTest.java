/*
 * Tests proxy discovery and validation. A loopback JDK HttpServer acts as the proxy, records each
 * request URI and answers it. The platform URI points at a port whose listener has already been
 * closed. The sustainer test sets the http.proxyHost and http.proxyPort system properties, and the
 * @AfterEach hook clears them and stops the proxy the test started, so no test leaks proxy
 * settings into the next.
 */
package com.vmware.ph.client.common.ps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.vmware.ph.client.common.ps.sustain.ProxySettingsSustainer;
import com.vmware.ph.client.common.ps.sustain.ProxySettingsSustainerFactory;
import com.vmware.ph.common.net.ProxySettings;

class ProxyDiscoveryTest {

   /**
    * A request sent through a proxy carries the full target URI, so entries here equal the
    * platform URI.
    */
   private final List<String> seenByProxy = new ArrayList<>();
   private HttpServer proxy;

   @AfterEach
   void stop() {
      // Every test assigns proxy before this runs.
      proxy.stop(0);
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
   }

   /** A loopback proxy that answers every request it is sent, standing for the proxy and what lies behind it. */
   private void startProxy() throws Exception {
      proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      proxy.createContext("/", ex -> {
         seenByProxy.add(ex.getRequestURI().toString());
         // A length of -1 means no body; close ends the exchange.
         ex.sendResponseHeaders(200, -1);
         ex.close();
      });
      proxy.start();
   }

   private static URI unreachableDirectly() throws Exception {
      // Binds a free loopback port and closes it at once, leaving a URI with nothing listening.
      try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
         return URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/ph");
      }
   }

   @Test
   void autodiscoveredSustainerPicksTheJavaProxyAndKeepsIt() throws Exception {
      startProxy();
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
      URI platform = unreachableDirectly();

      // With null fixed settings, the factory discovers a proxy by checking candidates against the
      // platform URI.
      ProxySettingsSustainer sustainer = new ProxySettingsSustainerFactory().createSustainer(null, platform.toString());
      ProxySettings found = sustainer.getProxySettings();
      assertEquals("127.0.0.1", found.getHostname());
      assertEquals(proxy.getAddress().getPort(), found.getPort());
      // Exactly one request, for the platform URI, went through the proxy.
      assertEquals(List.of(platform.toString()), seenByProxy);
      // A second call returns the same object and sends no new request.
      assertSame(found, sustainer.getProxySettings());
      assertEquals(1, seenByProxy.size());

      ProxySettings fixed = new ProxySettings("proxy.local", 3128, null, null);
      // Given explicit settings, the sustainer returns that very instance.
      assertSame(fixed, new ProxySettingsSustainerFactory().createSustainer(fixed, platform.toString()).getProxySettings());
   }

   @Test
   void aDirectCandidateIsNotCheckedThroughTheProxyCheckedBeforeIt() throws Exception {
      startProxy();
      DefaultProxySettingsValidator validator = new DefaultProxySettingsValidator(unreachableDirectly());
      // Valid because the proxy answers requests for the platform URI.
      assertTrue(validator.isValid(new ProxySettings("127.0.0.1", proxy.getAddress().getPort(), null, null)));
      // NO_PROXY is invalid because nothing listens at the platform URI; its hostname is null.
      assertFalse(validator.isValid(ProxySettings.NO_PROXY));
      assertNull(ProxySettings.NO_PROXY.getHostname());
   }

   @Test
   void anAuthenticatingProxyIsValidWithItsUserAndPassword() throws Exception {
      // The header value the proxy expects: Basic with base64 of user:pass.
      String expected = "Basic " + java.util.Base64.getEncoder().encodeToString("user:pass".getBytes("UTF-8"));
      proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      proxy.createContext("/", ex -> {
         if (!expected.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
            ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            // Missing or wrong credentials get 407 with a Basic challenge.
            ex.sendResponseHeaders(407, -1);
         } else {
            ex.sendResponseHeaders(200, -1);
         }
         ex.close();
      });
      proxy.start();
      DefaultProxySettingsValidator validator = new DefaultProxySettingsValidator(unreachableDirectly());
      assertTrue(validator.isValid(new ProxySettings("127.0.0.1", proxy.getAddress().getPort(), "user", "pass")));
      // A wrong password makes the same proxy invalid.
      assertFalse(validator.isValid(new ProxySettings("127.0.0.1", proxy.getAddress().getPort(), "user", "wrong")));
   }
}
