/*
 * Starts a local VcdServer and PhServer once for the class, fed from JSON and manifest files in a
 * shared temporary directory. Each test then runs ApplicationRunner in a separate JVM with
 * command-line properties aimed at those servers. It checks the exit code, the console output, the
 * gzipped Turtle upload and the log file. The failure test aims the runner at closed ports or at
 * data with no cells or no version.
 */
package com.vmware.vcan.storm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.phserver.PhServer;
import stubs.vcd.VcdServer;

/** The reporter, run as its own program against the vCloud Director and PH server stand-ins. */
class ApplicationRunnerTest {

   @TempDir
   static File data;
   static VcdServer vcd;
   static PhServer phServer;
   static int jmxPort;

   /**
    * Binds an ephemeral port and closes it at once, returning a port nothing listens on at that
    * moment; it serves as the JMX port and as an unreachable server.
    */
   static int freePort() throws Exception {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   static File vcdData(String name, String cells) throws Exception {
      File file = new File(data, name);
      // Wraps the cell list with login data and the shared JMX port.
      Files.write(file.toPath(), ("{\"user\":\"admin@System\",\"password\":\"pw\",\"jmxPort\":" + jmxPort
            + ",\"cells\":[" + cells + "]}").getBytes(StandardCharsets.UTF_8));
      return file;
   }

   @BeforeAll
   static void startStandIns() throws Exception {
      jmxPort = freePort();
      // cell-1 is active and publishes ActiveSessions 12 under the name key Cell; cell-2 is
      // inactive and lists no JMX data.
      vcd = new VcdServer(0, vcdData("vcd.json", "{\"name\":\"cell-1\",\"primaryIp\":\"127.0.0.1\",\"version\":\"10.4.1\","
            + "\"isActive\":true,\"jmx\":{\"com.vmware.vcloud.diagnostics:name=Cell\":{\"ActiveSessions\":12}}},"
            + "{\"name\":\"cell-2\",\"primaryIp\":\"127.0.0.2\",\"version\":\"10.4.1\",\"isActive\":false}"));
      vcd.start();
      new File(data, "ph/manifests").mkdirs();
      // An empty vcd.phonehome manifest is placed in the PhServer directory before the server
      // starts.
      Files.write(new File(data, "ph/manifests/vcd.phonehome").toPath(), new byte[0]);
      phServer = new PhServer(0, new File(data, "ph"), 1 << 20);
      phServer.start();
   }

   @AfterAll
   static void stopStandIns() throws Exception {
      vcd.stop();
      phServer.stop();
   }

   /** Runs ApplicationRunner in a new JVM; returns the exit code followed by the output. */
   static String run(int vcdPort, String phServerUrl) throws Exception {
      List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-Dvcd.log.file=" + new File(data, "vcd_phonehome.log"), "-cp", System.getProperty("java.class.path"),
            ApplicationRunner.class.getName(), "--vcd.client.endpoint=http://127.0.0.1:" + vcdPort,
            "--vcd.client.username=admin", "--vcd.client.password=pw", "--vcd.jmx.port=" + jmxPort,
            "--ph.server-url=" + phServerUrl, "--ph.instance-id=vcd-1"));
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      // Reading the output to the end before waitFor keeps a child that fills the pipe from
      // blocking while the test waits.
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(p.waitFor(120, TimeUnit.SECONDS));
      // A clean run returns "0\n" followed by everything it printed.
      return p.exitValue() + "\n" + out;
   }

   @Test
   void aRunSendsTheCellsWithTheirVersionAndJmxAttributes() throws Exception {
      String out = run(vcd.getPort(), "http://127.0.0.1:" + phServer.getPort() + "/ph");
      assertTrue(out.startsWith("0\n"), out);
      File[] uploads = new File(data, "ph/uploads").listFiles();
      assertEquals(1, uploads.length);
      String turtle;
      try (InputStream in = new GZIPInputStream(new FileInputStream(uploads[0].listFiles()[0]))) {
         turtle = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      assertTrue(turtle.contains("id:vcd-1 a t:vcd_deployment"), turtle);
      assertTrue(turtle.contains("c:software_version \"10.4.1\""), turtle);
      // Cuts the text from cell-1's subject to cell-2's, which assumes cell-1 is written first, so
      // the JMX check applies to cell-1 alone.
      String cell1 = turtle.substring(turtle.indexOf("id:vcd-1_cell-1 a"), turtle.indexOf("id:vcd-1_cell-2 a"));
      assertTrue(cell1.contains("c:jmx_Cell_ActiveSessions 12"), cell1);
      assertTrue(turtle.contains("id:vcd-1_cell-2 a t:vcd_cell"), turtle);
      // Nothing from cell-2's subject onward may carry a jmx_ key, since its data lists no MBeans.
      assertFalse(turtle.substring(turtle.indexOf("id:vcd-1_cell-2 a")).contains("jmx_"), turtle);
      // -Dvcd.log.file names vcd_phonehome.log, yet the check looks for vcd_phonehome-*.log, a
      // name with a suffix inserted.
      assertTrue(data.list((dir, name) -> name.startsWith("vcd_phonehome-") && name.endsWith(".log")).length > 0);
   }

   @Test
   void aRunFailsWhenVcdIsDownNothingIsCollectedOrSendingFailsAndGoesOnWithoutAVersion() throws Exception {
      // Nothing listens on a fresh free port, so the cell fetch fails and the run exits with 1.
      String out = run(freePort(), "http://127.0.0.1:" + phServer.getPort() + "/ph");
      assertTrue(out.startsWith("1\n") && out.contains("Failed to retrieve VCD Cell data"), out);

      VcdServer empty = new VcdServer(0, vcdData("empty.json", ""));
      empty.start();
      try {
         out = run(empty.getPort(), "http://127.0.0.1:" + phServer.getPort() + "/ph");
         assertTrue(out.startsWith("1\n") && out.contains("No data collected"), out);
      } finally {
         empty.stop();
      }

      // An empty version plus a PH URL on a free port: the run must report the missing version and
      // still reach the send, which then fails.
      VcdServer noVersion = new VcdServer(0, vcdData("noversion.json",
            "{\"name\":\"cell-1\",\"primaryIp\":\"127.0.0.2\",\"version\":\"\"}"));
      noVersion.start();
      try {
         out = run(noVersion.getPort(), "http://127.0.0.1:" + freePort() + "/ph");
         assertTrue(out.startsWith("1\n") && out.contains("Could not retrieve VCD Version")
               && out.contains("Failed phoning report home"), out);
      } finally {
         noVersion.stop();
      }
   }
}
