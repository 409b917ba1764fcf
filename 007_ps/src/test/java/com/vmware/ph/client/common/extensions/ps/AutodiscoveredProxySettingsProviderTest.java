/*
 * Tests proxy autodiscovery against loopback HTTP servers. A target answers 200, and a forwarding
 * proxy records each request it receives. The http.proxyHost and http.proxyPort system properties
 * supply the Java proxy candidate. The tests cover picking a proxy that reaches the test URI and
 * reusing it, falling back to a direct connection, loading through the extension mechanism, the
 * refresh period in minutes, WPAD domain walking and a PAC host that never answers. Servers are
 * stopped and the properties cleared after each test.
 */
package com.vmware.ph.client.common.extensions.ps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.vmware.ph.client.common.extensions.ps.discovery.Utils;
import com.vmware.ph.client.extension.ExtensionUtil;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.extension.ProxyAutodiscoveryExtension;

class AutodiscoveredProxySettingsProviderTest {

   /**
    * Every server started here, kept so the teardown can stop them.
    */
   private final List<HttpServer> servers = new ArrayList<>();
   /**
    * The request URIs the forwarding proxy received, in order.
    */
   private final List<String> proxied = new ArrayList<>();

   @AfterEach
   void stop() {
      servers.forEach(s -> s.stop(0));
      // The proxy properties are JVM-wide, so they are cleared to keep one test's proxy out of the
      // next.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
   }

   private HttpServer start(HttpServer server) {
      server.start();
      servers.add(server);
      return server;
   }

   private HttpServer target() throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", ex -> {
         ex.sendResponseHeaders(200, -1);
         ex.close();
      });
      return start(server);
   }

   /** A loopback HTTP proxy that forwards each request's path to the given target port. */
   private HttpServer proxyTo(int targetPort) throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", ex -> {
         // A client sending through a proxy puts the full URL in the request line, so the recorded
         // entry equals the absolute test URI.
         proxied.add(ex.getRequestURI().toString());
         HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + targetPort
               + ex.getRequestURI().getPath()).openConnection(java.net.Proxy.NO_PROXY);
         int status = conn.getResponseCode();
         try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
               out.write(body);
            }
         }
      });
      return start(server);
   }

   /**
    * Binds an ephemeral loopback port and closes it at once, giving a port with no listener, so
    * connections to it are refused.
    */
   private static int closedPort() throws Exception {
      try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
         return socket.getLocalPort();
      }
   }

   private static ProxyAutodiscoveryExtension provider(URI testUri) {
      return new AutodiscoveredProxySettingsProvider(0, testUri);
   }

   @Test
   void picksTheJavaProxyThatReachesTheTargetAndCachesIt() throws Exception {
      HttpServer target = target();
      HttpServer proxy = proxyTo(target.getAddress().getPort());
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
      // Only the proxy reaches the target: directly its port is closed.
      URI testUri = URI.create("http://127.0.0.1:" + closedPort() + "/ph");
      HttpConnectionConfig config = new HttpConnectionConfig();

      ProxyAutodiscoveryExtension provider = provider(testUri);
      // The first call answers with the NO_PROXY instance itself; the discovered proxy is returned
      // from the second call on.
      assertSame(ProxySettings.NO_PROXY, provider.getProxySettings(config));
      ProxySettings found = provider.getProxySettings(config);
      assertEquals("127.0.0.1", found.getHostname());
      assertEquals(proxy.getAddress().getPort(), found.getPort());
      // Discovery sent exactly one probe through the proxy, to the test URI.
      assertEquals(List.of(testUri.toString()), proxied);

      proxy.stop(0);
      // With the proxy stopped, the same settings object is still returned and no new probe
      // arrives, so the earlier result is reused rather than checked again.
      assertSame(found, provider.getProxySettings(config));
      assertEquals(1, proxied.size());
   }

   @Test
   void fallsBackToDirectWhenTheProxyIsDead() throws Exception {
      HttpServer target = target();
      System.setProperty("http.proxyHost", "127.0.0.1");
      // The configured Java proxy points at a closed port, while the target is reachable directly.
      System.setProperty("http.proxyPort", String.valueOf(closedPort()));
      ProxyAutodiscoveryExtension provider = provider(URI.create("http://127.0.0.1:" + target.getAddress().getPort() + "/"));
      provider.getProxySettings(new HttpConnectionConfig());
      ProxySettings found = provider.getProxySettings(new HttpConnectionConfig());
      // A null hostname means a direct connection was chosen.
      assertNull(found.getHostname());
      // The second option of the default provider's list carries the host from http.proxyHost.
      assertEquals("127.0.0.1", ((ProxySettingsWithOrigin) ProxyProviderFactory.getDefaultProvider(
            URI.create("http://127.0.0.1/")).getOptions().toArray()[1]).getHostname());
   }

   @Test
   void isRegisteredAsTheAutodiscoveryExtensionAndRefreshPeriodIsInMinutes() {
      AutodiscoveredProxySettingsProvider provider = (AutodiscoveredProxySettingsProvider) ExtensionUtil.getInstance()
            .loadExtension(ProxyAutodiscoveryExtension.class);
      assertEquals(AutodiscoveredProxySettingsProvider.MINIMAL_FRESH_PERIOD, provider.getFreshPeriod());
      // The period is given in minutes and stored in milliseconds: 120 minutes is 7,200,000 ms.
      provider.setRefreshPeriod(120);
      assertEquals(TimeUnit.MINUTES.toMillis(120), provider.getFreshPeriod());
   }

   @Test
   void wpadWalksUpToTheLastNonPublicDomain() throws Exception {
      // Each step drops the leftmost label (and any trailing dot): host.corp.example.com. gives
      // corp.example.com, then example.com, then null. A single label also gives null.
      assertEquals("corp.example.com", Utils.getNextLevelNonPublicDomain("host.corp.example.com."));
      assertEquals("example.com", Utils.getNextLevelNonPublicDomain("corp.example.com"));
      assertNull(Utils.getNextLevelNonPublicDomain("example.com"));
      assertNull(Utils.getNextLevelNonPublicDomain("host"));
      assertEquals(new URL("http://wpad.corp.example.com/wpad.dat"), Utils.constructDnsWpadScriptUrl(".corp.example.com/"));
   }

   @Test
   void aPacHostThatNeverAnswersTimesOut() throws Exception {
      // The socket is bound with a backlog but never accepts, so the connection is made yet no
      // response ever comes. The check must then fail with a read timeout, and the whole assertion
      // is capped at 30 seconds.
      try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
         URL script = new URL("http://127.0.0.1:" + silent.getLocalPort() + "/wpad.dat");
         assertTimeoutPreemptively(Duration.ofSeconds(30),
               () -> assertThrows(SocketTimeoutException.class, () -> Utils.checkPacAvailability(script)));
      }
   }
}
