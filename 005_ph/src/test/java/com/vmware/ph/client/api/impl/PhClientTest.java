/*
 * Covers PhClient and PhRestClientImpl end to end. sendPayload runs against a PhServer, and its
 * upload is read back as gzipped Turtle and compared with the audit file. Empty files and uploads
 * without CEIP consent are refused. HTTP error statuses map to client exceptions, using a JDK
 * HttpServer whose status is chosen by the collector ID. The builder helper gives every client the
 * same server, collector and buffer folder, with the audit file under the calling test's own temp
 * folder.
 */
package com.vmware.ph.client.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrdf.model.Model;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

import com.sun.net.httpserver.HttpServer;
import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.common.audit.AuditFileConfig;

import stubs.phserver.PhServer;

class PhClientTest {

   @TempDir
   static File data;
   static PhServer server;

   @BeforeAll
   static void startServer() throws Exception {
      new File(data, "manifests").mkdirs();
      Files.write(new File(data, "manifests/coll.cdf").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
      server = new PhServer(0, data, 64);
      server.start();
   }

   @AfterAll
   static void stopServer() {
      server.stop();
   }

   private static PhClientBuilder builder(File tmp) {
      return PhClientBuilder.createForCustomServer("http://127.0.0.1:" + server.getPort() + "/ph",
            new Collector("coll.cdf", "inst-9"))
            .setBufferFolder(new File(data, "buffer").getPath())
            .setAuditFileConfig(new AuditFileConfig(new File(tmp, "audit/sent.txt").getPath(), false, 1 << 20, 1));
   }

   @Test
   void sendPayloadUploadsGzippedTurtleAndAuditsIt(@TempDir File tmp) throws Exception {
      // One resource of type vm with two properties, name and cpus.
      Payload payload = new Payload20.Builder().add(new Resource("vm", "vm-1", "name", "web", "cpus", 4)).build();
      try (PhClient client = builder(tmp).build()) {
         // The future is awaited, with a 30 second bound, before the client closes, so the upload
         // has finished when the folder is inspected.
         client.sendPayload(payload, new PayloadEnvelope(new Collector("coll.cdf", "inst-9"), 42L), "payload1")
               .get(30, TimeUnit.SECONDS);
      }

      // The folder name joins collector, instance and the upload ID passed to sendPayload with
      // underscores.
      File folder = new File(data, "uploads/coll.cdf_inst-9_payload1");
      File[] uploaded = folder.listFiles();
      assertEquals(1, uploaded.length);
      Model sent;
      try (InputStream in = new GZIPInputStream(new FileInputStream(uploaded[0]))) {
         sent = Rio.parse(in, "", RDFFormat.TURTLE);
      }
      assertTrue(sent.toString().contains("cdf:id#vm-1"), sent.toString());
      // Nine statements are expected in the parsed model for this single resource.
      assertEquals(9, sent.size());

      String audit = new String(Files.readAllBytes(new File(tmp, "audit/sent.txt").toPath()), StandardCharsets.UTF_8);
      // The audit text uses prefixed names such as id: and t:, while the parsed upload prints full
      // cdf:id# URIs.
      assertTrue(audit.contains("id:vm-1 a t:vm"), audit);
      assertTrue(audit.contains("c:cpus 4"), audit);
   }

   @Test
   void refusesEmptyFilesAndUploadsNothingWithoutCeipConsent(@TempDir File tmp) throws Exception {
      File empty = new File(tmp, "empty.bin");
      empty.createNewFile();
      File full = new File(tmp, "full.bin");
      Files.write(full.toPath(), new byte[] { 1, 2, 3 });
      // The CEIP provider always answers false, so no upload has consent.
      try (PhClient client = builder(tmp).setCeipConfigProvider(() -> false).build()) {
         // An empty file fails at once with IllegalArgumentException, before any future is
         // returned.
         assertThrows(IllegalArgumentException.class, () -> client.upload("coll.cdf", "i", "u1", empty));
         // The consent failure comes only through the future, as an ExecutionException with a
         // PhClientException cause.
         ExecutionException e = assertThrows(ExecutionException.class,
               () -> client.upload("coll.cdf", "i", "noconsent", full).get());
         assertTrue(e.getCause() instanceof PhClientException);
      }
      // Nothing for the refused upload may reach the server.
      assertTrue(!new File(data, "uploads/coll.cdf_i_noconsent").exists());
   }

   @Test
   void serverErrorsBecomeTheirExceptions() throws Exception {
      HttpServer errors = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      errors.createContext("/", ex -> {
         // The digits after collectorId=s in the query become the status; for example,
         // collectorId=s404 gives 404.
         int status = Integer.parseInt(ex.getRequestURI().getQuery().replaceAll(".*collectorId=s(\\d+).*", "$1"));
         // Only 500 gets a JSON body with a message field; every other status gets plain text such
         // as "status 404".
         byte[] body = (status == 500 ? "{\"exceptionType\":null,\"message\":\"server broke\"}" : "status " + status)
               .getBytes(StandardCharsets.UTF_8);
         // The declared length equals the body size, so the client receives a complete body.
         ex.sendResponseHeaders(status, body.length);
         try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
         }
      });
      errors.start();
      Properties props = new Properties();
      props.setProperty("ph-server.hostname", "127.0.0.1");
      props.setProperty("ph-server.port", String.valueOf(errors.getAddress().getPort()));
      props.setProperty("ph-server.path", "/ph");
      // PhRestClientImpl is built straight from properties with scheme http, so its requests reach
      // this server and not the PhServer.
      try (PhRestClientImpl client = new PhRestClientImpl(HttpClients.createDefault(), props, "http")) {
         // The message field of the 500 body becomes the exception message.
         assertEquals("server broke", assertThrows(PhClientException.class, () -> client.getManifest("s500", null)).getMessage());
         // 407 and 408 both yield the connection exception type.
         assertThrows(PhClientConnectionException.class, () -> client.getManifest("s407", null));
         assertThrows(PhClientConnectionException.class, () -> client.getManifest("s408", null));
         // A 200 answer to an upload request still fails, and the message names the status.
         assertTrue(assertThrows(PhClientException.class, () -> client.sendUploadRequest("s200", "i", "u", 1))
               .getMessage().contains("200"));
         // For 404 the plain-text body shows up in the message.
         assertTrue(assertThrows(PhClientException.class, () -> client.getManifest("s404", null))
               .getMessage().contains("status 404"));
      } finally {
         // In finally, so the server stops even when an assertion fails.
         errors.stop(0);
      }
   }
}
