/*
 * Exercises PhClient.add batching against a PhServer: objects go into a per-collector buffer
 * folder and are uploaded when a buffer file fills or when the upload period elapses. The uploads
 * are then read back as gzipped Turtle into one RDF model. Each test uses its own collector ID, so
 * buffers, audit files and upload folders do not collide in the shared static temp folder. The
 * uploaded helper polls the uploads folder because files appear there after add has returned.
 */
package com.vmware.ph.client.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrdf.model.Model;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.common.audit.AuditFileConfig;

import stubs.phserver.PhServer;

/** PhClient.add: CDF objects buffered and uploaded in batches to the PH server stand-in. */
class BufferingTest {

   @TempDir
   static File data;
   static PhServer server;

   @BeforeAll
   static void startServer() throws Exception {
      new File(data, "manifests").mkdirs();
      // Each collector a test uses gets a manifest file on the server; an empty JSON object serves
      // here.
      for (String collector : new String[] { "coll.size", "coll.period" }) {
         Files.write(new File(data, "manifests/" + collector).toPath(), "{}".getBytes(StandardCharsets.UTF_8));
      }
      server = new PhServer(0, data, 1 << 20);
      server.start();
   }

   @AfterAll
   static void stopServer() {
      server.stop();
   }

   /**
    * Buffer size is 1 << 20 = 1048576 bytes; the audit file is named after the collector, so the
    * size test reads only its own audit text.
    */
   private static PhClient client(String collectorId, long periodMillis) {
      return PhClientBuilder.createForCustomServer("http://127.0.0.1:" + server.getPort() + "/ph",
            new Collector(collectorId, "inst"))
            .setBufferFolder(new File(data, "buffer-" + collectorId).getPath())
            .setBufferSizeInBytes(1 << 20)
            .setBufferUploadPeriodMillis(periodMillis)
            .setAuditFileConfig(new AuditFileConfig(new File(data, "audit-" + collectorId).getPath(), false, 0, 0))
            .build();
   }

   /** Waits for the uploads of a collector and reads them back as one RDF model. */
   private static Model uploaded(String collectorId, int atLeast) throws Exception {
      // Polls up to 200 times at 100 ms, about 20 seconds, and rebuilds the list each round so
      // files are not counted twice; it stops once atLeast files exist.
      List<File> files = new ArrayList<>();
      for (int i = 0; i < 200 && files.size() < atLeast; i++) {
         Thread.sleep(100);
         files.clear();
         // listFiles returns null while the uploads folder does not exist yet, which the empty
         // array in the loop below covers.
         File[] folders = new File(data, "uploads").listFiles((dir, name) -> name.startsWith(collectorId));
         for (File folder : folders == null ? new File[0] : folders) {
            files.addAll(List.of(folder.listFiles()));
         }
      }
      // Requires exactly atLeast files, so an extra upload within the window fails the test.
      assertEquals(atLeast, files.size());
      // Each file is a separate gzipped Turtle document; all parts are merged into the first model
      // parsed.
      Model model = null;
      for (File file : files) {
         try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            Model part = Rio.parse(in, "", RDFFormat.TURTLE);
            if (model == null) {
               model = part;
            } else {
               model.addAll(part);
            }
         }
      }
      return model;
   }

   @Test
   void aFullBufferFileIsUploadedAsGzippedTurtle() throws Exception {
      // The 1000-character padding makes each of the 300 resources large, so they do not fit in
      // one buffer file. The one-day period, 24*3600*1000 = 86400000 ms, keeps the timer out of
      // the test, so the awaited upload comes from a full file.
      String padding = "x".repeat(1000);
      List<Resource> resources = new ArrayList<>();
      for (int i = 0; i < 300; i++) {
         resources.add(new Resource("vm", "vm-" + i, "note", padding));
      }
      try (PhClient client = client("coll.size", 24L * 3600 * 1000)) {
         client.add(resources);
         Model model = uploaded("coll.size", 1);
         assertTrue(model.contains(new URIImpl("cdf:id#vm-0"), null, null));
         assertTrue(model.contains(null, new URIImpl("cdf:schema#for_collector"), new URIImpl("cdf:id#coll.size")));
         // vm-299 must be absent because exactly one file, the first, has been uploaded at this
         // point.
         assertFalse(model.contains(new URIImpl("cdf:id#vm-299"), null, null));
         // the rest is still being buffered, and audited, while the first file is uploaded
         String audit = "";
         // Polls the audit file up to 100 times at 100 ms until the last resource shows up.
         for (int i = 0; i < 100 && !audit.contains("id:vm-299 a t:vm"); i++) {
            Thread.sleep(100);
            audit = new String(Files.readAllBytes(new File(data, "audit-coll.size").toPath()), StandardCharsets.UTF_8);
         }
         assertTrue(audit.contains("id:vm-299 a t:vm"));
      }
   }

   @Test
   void whatIsBufferedIsUploadedWhenThePeriodElapses() throws Exception {
      // One small resource and a 500 ms period: nothing fills the buffer, so the awaited upload
      // comes from the timer.
      try (PhClient client = client("coll.period", 500)) {
         client.add(new Resource("host", "host-1", "name", "esx1"));
         Model model = uploaded("coll.period", 1);
         assertTrue(model.contains(new URIImpl("cdf:id#host-1"), null, null));
      }
   }
}
