/*
 * Starts two loopback HTTP servers, one as the target and one posing as a proxy. It checks that a
 * client from HttpClientBuilder sends requests straight to the target when no proxy is set, and to
 * the proxy when one is. Each server records the request URI and answers with its own name and
 * that URI. From this the test can tell which server got each request and in what form.
 */
package com.vmware.ph.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.vmware.ph.common.net.ProxySettings;

class HttpClientBuilderTest {

   /** A loopback server that answers with the request line it received and records it. */
   private static HttpServer server(String name, List<String> seen) throws Exception {
      // Port 0 lets the operating system pick a free port, which is read back later through
      // getAddress.
      HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      s.createContext("/", ex -> {
         seen.add(ex.getRequestURI().toString());
         byte[] body = (name + " " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
         // Sending the known length makes the response use a fixed Content-Length instead of
         // chunked encoding.
         ex.sendResponseHeaders(200, body.length);
         try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
         }
      });
      s.start();
      return s;
   }

   private static String get(HttpClient client, String url) throws Exception {
      HttpResponse response = client.execute(new HttpGet(url));
      return EntityUtils.toString(response.getEntity());
   }

   @Test
   void requestsGoDirectOrThroughTheProxy() throws Exception {
      List<String> targetSeen = new ArrayList<>();
      List<String> proxySeen = new ArrayList<>();
      HttpServer target = server("target", targetSeen);
      HttpServer proxy = server("proxy", proxySeen);
      try {
         String url = "http://127.0.0.1:" + target.getAddress().getPort() + "/data";

         HttpClient direct = HttpClientBuilder.newClient(null, "test").withSocketTimeoutMillis(5000).build();
         assertEquals("target /data", get(direct, url));

         HttpClient proxied = HttpClientBuilder.newClient(null, "test")
               .withProxy(new ProxySettings("127.0.0.1", proxy.getAddress().getPort(), null, null)).build();
         // A proxied plain-HTTP request carries the absolute URL in its request line, so the proxy
         // records the full url. The target only ever saw the path, from the direct call.
         assertEquals("proxy " + url, get(proxied, url));
         assertEquals(List.of("/data"), targetSeen);
         assertEquals(List.of(url), proxySeen);
      } finally {
         target.stop(0);
         proxy.stop(0);
      }
   }
}
