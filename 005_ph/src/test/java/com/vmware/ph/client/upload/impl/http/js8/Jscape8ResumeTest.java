/*
 * Checks that the JSCAPE REST v8 uploader resends a failed chunk and carries on from it instead of
 * starting over. A stub PH server issues upload credentials. A loopback HTTP proxy sits in front
 * of it, logs the query of each /rest/files request, and refuses the first chunk at offset 2000
 * once. Every other request is forwarded with its method, headers, body, status, Set-Cookie and
 * response body. The uploader then sends 4500 bytes in 1000-byte chunks through that proxy, and
 * the test checks the stored bytes and the offsets the proxy saw.
 */
package com.vmware.ph.client.upload.impl.http.js8;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.vmware.ph.client.upload.Uploader;
import com.vmware.ph.client.upload.impl.UploaderFactory;
import com.vmware.ph.client.upload.impl.UploadersTest;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.model.UploadAlgorithm;
import com.vmware.ph.upload.model.UploadServerInfo;

import stubs.phserver.PhServer;

class Jscape8ResumeTest {

   @Test
   void aFailedChunkIsResentAndTheUploadResumesFromIt(@TempDir File data) throws Exception {
      PhServer server = new PhServer(0, data, 1000);
      server.start();
      String credentials = UploadersTest.issueUploadCredentials(server, data);

      // A proxy in front of the upload server that breaks the first upload of the chunk at offset 2000.
      List<String> chunks = new ArrayList<>();
      // Makes the failure happen once: only the first request at offset 2000 wins compareAndSet,
      // so the resend of that chunk is forwarded.
      AtomicBoolean failed = new AtomicBoolean();
      HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      proxy.createContext("/", ex -> {
         URI uri = ex.getRequestURI();
         if (uri.getPath().equals("/rest/files")) {
            chunks.add(uri.getQuery());
            if (uri.getQuery().endsWith("offset=2000") && failed.compareAndSet(false, true)) {
               // A 503 with length -1 has no body, so the uploader sees a server error for this
               // chunk alone.
               ex.sendResponseHeaders(503, -1);
               ex.close();
               return;
            }
         }
         HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
               + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).openConnection();
         conn.setRequestMethod(ex.getRequestMethod());
         for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            // The framing headers of the incoming request are dropped; HttpURLConnection frames
            // the body it writes itself, and a copied length or chunked encoding could contradict
            // it.
            if (!h.getKey().equalsIgnoreCase("Transfer-encoding") && !h.getKey().equalsIgnoreCase("Content-length")) {
               conn.setRequestProperty(h.getKey(), String.join(",", h.getValue()));
            }
         }
         byte[] body = ex.getRequestBody().readAllBytes();
         if (body.length > 0) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(body);
         }
         int status = conn.getResponseCode();
         // A cookie the server sets is passed back, so the uploader can keep whatever session the
         // server ties to it across chunks.
         String cookie = conn.getHeaderField("Set-Cookie");
         if (cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", cookie);
         }
         // Error statuses carry their body on the error stream, which can be null; an absent body
         // is sent as length -1.
         try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            byte[] out = in == null ? new byte[0] : in.readAllBytes();
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream o = ex.getResponseBody()) {
               o.write(out);
            }
         }
      });
      proxy.start();
      try {
         // With a chunk size of 1000, 4500 bytes split into chunks at offsets 0, 1000, 2000, 3000
         // and 4000, the last one 500 bytes long. The fixed seed makes the content the same on
         // every run.
         byte[] content = new byte[4500];
         new Random(1).nextBytes(content);
         File file = new File(data, "local.tar");
         Files.write(file.toPath(), content);

         UploadServerInfo info = new UploadServerInfo();
         info.algorithm = UploadAlgorithm.JSCAPE_REST_v8;
         info.credentials = credentials;
         info.urlProtocol = "http";
         info.urlHost = "127.0.0.1";
         info.urlPort = server.getPort();
         info.chunkSize = 1000;
         // The upload server address is the stub server itself; traffic reaches it only because
         // these proxy settings route it through the failing proxy.
         ProxySettings viaProxy = new ProxySettings("127.0.0.1", proxy.getAddress().getPort(), null, null);
         // Allows up to two resumes, more than the single injected failure.
         Uploader uploader = new UploaderFactory().buildUploader(info, viaProxy, null, 2, new HttpConnectionConfig());
         uploader.uploadFile(file, new File("/dep_u/4500_dep_u.tar"), true, viaProxy);

         // The remote path /dep_u/4500_dep_u.tar ends up under the server's uploads folder, and
         // its bytes must equal the local file.
         assertArrayEquals(content, Files.readAllBytes(new File(data, "uploads/dep_u/4500_dep_u.tar").toPath()));
         // Offset 2000 appears twice, once for the refused request and once for the resend, and
         // the upload then moves on to 3000 rather than going back to 0. The regex drops
         // everything up to the last "offset=".
         assertEquals(List.of("0", "1000", "2000", "2000", "3000", "4000"),
               chunks.stream().map(q -> q.replaceAll(".*offset=", "")).toList());
      } finally {
         proxy.stop(0);
         server.stop();
      }
   }
}
