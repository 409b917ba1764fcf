/*
 * Runs the ConsoleApp command line in a separate JVM against a PhServer started once for the
 * class, and checks the exit codes and printed output of the version, get-manifest and upload
 * commands. Setup writes a manifest for collector coll.test and a properties file pointing at the
 * server's port. Every command except version receives that file through -properties. The temp
 * folder and server are shared by all tests.
 */
package com.vmware.ph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.phserver.PhServer;

/** The command line, run as its own program against the PH server stand-in. */
class ConsoleAppTest {

   /**
    * Static, so JUnit creates one folder for the whole class; it is the server's data root and
    * also holds the properties file and the upload source.
    */
   @TempDir
   static File data;
   static PhServer server;
   static File properties;

   @BeforeAll
   static void startServer() throws Exception {
      new File(data, "manifests").mkdirs();
      // The get-manifest test expects exactly this JSON back for coll.test.
      Files.write(new File(data, "manifests/coll.test").toPath(), "{\"vcManifest\":\"m1\"}".getBytes(StandardCharsets.UTF_8));
      // Port 0 is passed and the real port is read back with getPort after start.
      server = new PhServer(0, data, 1000);
      server.start();
      properties = new File(data, "ph.properties");
      // Written after start because the port is only known then; the three ph-server keys give
      // host, port and path /ph.
      Files.write(properties.toPath(), ("ph-server.hostname=127.0.0.1\nph-server.port=" + server.getPort()
            + "\nph-server.path=/ph\n").getBytes(StandardCharsets.UTF_8));
   }

   @AfterAll
   static void stopServer() {
      server.stop();
   }

   /** Runs ConsoleApp.main in a new JVM; returns the exit code followed by the output. */
   private static String run(String... args) throws Exception {
      // Uses the test JVM's own java binary and class path, so the child can load ConsoleApp and
      // its dependencies.
      List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), ConsoleApp.class.getName()));
      command.addAll(Arrays.asList(args));
      // Merging stderr into stdout lets assertions see exception messages; reading the stream to
      // its end before waitFor keeps the child from blocking on a full pipe.
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // The 60 second bound fails the test instead of hanging when the child never exits.
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      // For example, a successful run gives "0\n" followed by the output, which is why assertions
      // check startsWith("0\n") or "1\n".
      return p.exitValue() + "\n" + out;
   }

   @Test
   void versionPrintsTheLibraryVersion() throws Exception {
      String out = run("version");
      assertTrue(out.startsWith("0\n"), out);
      assertTrue(out.contains("PhoneHome client lib version \"1\""), out);
   }

   @Test
   void getManifestPrintsTheCollectorsManifestAndFailsForUnknownOrMissingCollector() throws Exception {
      String out = run("get-manifest", "-c", "coll.test", "-i", "inst1", "-properties", properties.getPath());
      assertTrue(out.startsWith("0\n"), out);
      assertTrue(out.contains("Manifest:[{\"vcManifest\":\"m1\"}]"), out);

      out = run("get-manifest", "-c", "unknown.collector", "-properties", properties.getPath());
      assertTrue(out.startsWith("1\n"), out);
      assertTrue(out.contains("InvalidCollectorException: Unknown collector unknown.collector"), out);

      out = run("get-manifest", "-properties", properties.getPath());
      assertTrue(out.startsWith("1\n"), out);
      assertTrue(out.contains("A collector ID must be specified."), out);
   }

   @Test
   void uploadSendsTheWholeFileInChunksAndRefusesAMissingFile() throws Exception {
      byte[] content = new byte[3500];
      // Seed 7 makes the 3500 bytes the same on every run.
      new Random(7).nextBytes(content);
      File file = new File(data, "bundle.bin");
      Files.write(file.toPath(), content);

      String out = run("upload", "-f", file.getPath(), "-c", "coll.test", "-i", "inst1", "-u", "up1",
            "-properties", properties.getPath());
      assertTrue(out.startsWith("0\n"), out);
      // The path is built from collector, instance and upload ID, with the size 3500 prefixed to
      // the tar name.
      File arrived = new File(data, "uploads/coll.test_inst1_up1/3500_coll.test_inst1_up1.tar");
      assertArrayEquals(content, Files.readAllBytes(arrived.toPath()));

      out = run("upload", "-f", new File(data, "missing.bin").getPath(), "-c", "coll.test", "-u", "up2",
            "-properties", properties.getPath());
      assertTrue(out.startsWith("1\n"), out);
      assertTrue(out.contains("doesn't exist!"), out);
      // Only the up1 folder may exist, so the missing-file run must not create one for up2.
      assertEquals(1, new File(data, "uploads").list().length);
   }
}
