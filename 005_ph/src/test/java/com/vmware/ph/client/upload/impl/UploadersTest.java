/*
 * Tests the upload implementations against local servers. The js7 uploader sends over HTTPS to a
 * PhServer, using credentials from an upload request. The FTP uploader runs against an embedded
 * Apache FtpServer, both directly and through a CONNECT proxy built from plain sockets. The
 * file-system uploader writes into a local folder, and the exponential retry delays are checked.
 * Each stored file is compared byte for byte with the random local file it came from. The HTTPS
 * test replaces the JVM-wide default SSLContext and restores it in finally.
 */
package com.vmware.ph.client.upload.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.ph.client.upload.exception.UploadFailedException;
import com.vmware.ph.common.net.ProxySettings;

import stubs.phserver.PhServer;

public class UploadersTest {

   /**
    * An instance field, so each test gets its own folder.
    */
   @TempDir
   File tmp;

   private File localFile(int size) throws Exception {
      byte[] content = new byte[size];
      // Seeding Random with the size makes the content repeatable for each size.
      new Random(size).nextBytes(content);
      File file = new File(tmp, "local-" + size + ".bin");
      Files.write(file.toPath(), content);
      return file;
   }

   /** The upload server credentials that the PH server stand-in issues for an upload request of collector "c". */
   public static String issueUploadCredentials(PhServer server, File data) throws Exception {
      // Registers collector c with a manifest file, then POSTs an upload request for it with size
      // 1.
      new File(data, "manifests").mkdirs();
      Files.write(new File(data, "manifests/c").toPath(), new byte[] { '{', '}' });
      HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
            + "/ph/api/v1/upload_request?collectorId=c&uploadId=u&size=1").openConnection();
      request.setRequestMethod("POST");
      String answer = new String(request.getInputStream().readAllBytes());
      // Pulls the credentials value out of the JSON answer; callers split it on the colon into
      // user and password.
      return answer.replaceAll(".*\"credentials\":\"([^\"]+)\".*", "$1");
   }

   @Test
   void jscape7UploaderLogsInAndUploadsOverHttpsWebActions() throws Exception {
      File data = new File(tmp, "ph");
      PhServer server = new PhServer(0, data, 1000);
      server.start();
      // HTTPS listens on a second free port; the upload request still uses the HTTP port.
      server.startHttps(0);
      // Saved so the JVM default can be restored in finally.
      SSLContext previous = SSLContext.getDefault();
      try {
         // The server's own PKCS12 key store serves as the trust store, so its certificate passes
         // the handshake.
         KeyStore keys = KeyStore.getInstance("PKCS12");
         try (InputStream in = Files.newInputStream(server.getHttpsKeyStore().toPath())) {
            keys.load(in, PhServer.KEY_STORE_PASSWORD.toCharArray());
         }
         TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         trust.init(keys);
         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(null, trust.getTrustManagers(), null);
         // Making this the default lets connections that use the default context trust the server.
         SSLContext.setDefault(ssl);

         String[] credentials = issueUploadCredentials(server, data).split(":");
         File file = localFile(3000);
         // The remote path /dep_u7/3000_dep_u7.tar is expected under the server's uploads folder
         // without the leading slash.
         new com.vmware.ph.client.upload.impl.http.js7.UploaderImpl("https", "localhost", server.getHttpsPort(),
               credentials[0], credentials[1], 1000, null, "", null, 1)
               .uploadFile(file, new File("/dep_u7/3000_dep_u7.tar"), true, null);
         assertArrayEquals(Files.readAllBytes(file.toPath()),
               Files.readAllBytes(new File(data, "uploads/dep_u7/3000_dep_u7.tar").toPath()));

         // A wrong password must raise UploadFailedException.
         assertThrows(UploadFailedException.class, () -> new com.vmware.ph.client.upload.impl.http.js7.UploaderImpl(
               "https", "localhost", server.getHttpsPort(), credentials[0], "wrong", 1000, null, "", null, 1)
               .uploadFile(file, new File("/dep_u8/x.tar"), true, null));
      } finally {
         SSLContext.setDefault(previous);
         server.stop();
      }
   }

   /** A loopback HTTP proxy that tunnels CONNECT requests and records their targets. */
   private static ServerSocket connectProxy(List<String> targets) throws Exception {
      // Accepts on loopback in a daemon thread; each client is handled there until its tunnel is
      // open, and two pipe threads then carry the traffic.
      ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      Thread acceptor = new Thread(() -> {
         while (!proxy.isClosed()) {
            try {
               Socket client = proxy.accept();
               StringBuilder head = new StringBuilder();
               InputStream in = client.getInputStream();
               // Reads the request head byte by byte up to the blank line, leaving anything after
               // it in the stream for the pipe.
               while (!head.toString().endsWith("\r\n\r\n")) {
                  head.append((char) in.read());
               }
               String target = head.toString().split(" ")[1];
               targets.add(target);
               Socket server = new Socket(target.split(":")[0], Integer.parseInt(target.split(":")[1]));
               // The 200 reply is sent only once the target socket is open; bytes then flow both
               // ways.
               client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
               pipe(in, server.getOutputStream(), server);
               pipe(server.getInputStream(), client.getOutputStream(), client);
            } catch (Exception e) {
               // closed
            }
         }
      });
      acceptor.setDaemon(true);
      acceptor.start();
      return proxy;
   }

   /**
    * Copies until end of stream, then half-closes the given socket's output so its peer sees end
    * of stream too; errors end the copy silently.
    */
   private static void pipe(InputStream in, OutputStream out, Socket closeWhenDone) {
      Thread t = new Thread(() -> {
         try {
            in.transferTo(out);
            closeWhenDone.shutdownOutput();
         } catch (Exception e) {
            // connection ended
         }
      });
      t.setDaemon(true);
      t.start();
   }

   @Test
   void ftpUploaderStoresTheFileInANewFolder() throws Exception {
      File home = new File(tmp, "ftp-home");
      home.mkdirs();
      FtpServerFactory serverFactory = new FtpServerFactory();
      ListenerFactory listener = new ListenerFactory();
      listener.setServerAddress("127.0.0.1");
      listener.setPort(0);
      serverFactory.addListener("default", listener.createListener());
      // A properties user manager with one user, rooted at ftp-home, with write permission.
      UserManager users = new PropertiesUserManagerFactory().createUserManager();
      BaseUser user = new BaseUser();
      user.setName("uploader");
      user.setPassword("secret");
      user.setHomeDirectory(home.getPath());
      user.setAuthorities(List.<Authority>of(new WritePermission()));
      users.save(user);
      serverFactory.setUserManager(users);
      FtpServer server = serverFactory.createServer();
      server.start();
      try {
         // Port 0 was requested, so the real port is read from the listener after start.
         int port = serverFactory.getListener("default").getPort();
         File file = localFile(5000);
         new com.vmware.ph.client.upload.impl.ftp.UploaderImpl("ftp", "127.0.0.1", port, "uploader", "secret",
               1024, null, "", null, 1).uploadFile(file, new File("/dep_up1/5000_dep_up1.tar"), true, null);
         assertArrayEquals(Files.readAllBytes(file.toPath()),
               Files.readAllBytes(new File(home, "dep_up1/5000_dep_up1.tar").toPath()));

         assertThrows(UploadFailedException.class, () -> new com.vmware.ph.client.upload.impl.ftp.UploaderImpl(
               "ftp", "127.0.0.1", port, "uploader", "wrong", 1024, null, "", null, 1)
               .uploadFile(file, new File("/dep_up2/x.tar"), true, null));

         // Synchronized because the acceptor thread adds targets while the test reads them.
         List<String> tunnels = Collections.synchronizedList(new ArrayList<>());
         try (ServerSocket proxy = connectProxy(tunnels)) {
            ProxySettings viaProxy = new ProxySettings("127.0.0.1", proxy.getLocalPort(), null, null);
            // The proxy settings go both to the constructor and to uploadFile.
            new com.vmware.ph.client.upload.impl.ftp.UploaderImpl("ftp", "127.0.0.1", port, "uploader", "secret",
                  1024, viaProxy, "", null, 1).uploadFile(file, new File("/dep_up3/5000_dep_up3.tar"), true, viaProxy);
         }
         assertArrayEquals(Files.readAllBytes(file.toPath()),
               Files.readAllBytes(new File(home, "dep_up3/5000_dep_up3.tar").toPath()));
         // The first tunnel goes to the FTP port itself; two tunnels are opened in all.
         assertEquals("127.0.0.1:" + port, tunnels.get(0));
         assertEquals(2, tunnels.size());
      } finally {
         server.stop();
      }
   }

   @Test
   void fileSystemUploaderCopiesIntoAFolderNamedAfterTheRemoteFile() throws Exception {
      File file = localFile(100);
      File target = new File(tmp, "target");
      // The remote name upload1 becomes a folder under target, which receives the local file under
      // its own name.
      new FileSystemUploader(target).uploadFile(file, new File("/remote/upload1"), false, null);
      assertArrayEquals(Files.readAllBytes(file.toPath()),
            Files.readAllBytes(new File(target, "upload1/" + file.getName()).toPath()));
   }

   @Test
   void retryDelaysGrowExponentiallyUpToTheLastAttempt() {
      // The expected values fit 100 + 1000·2^n: n = 0 gives 1100 and n = 2 gives 4100. At n = 3,
      // equal to the first argument, a negative value comes back.
      ExponentialDelayRetryStrategy strategy = new ExponentialDelayRetryStrategy(3, 100L, 1000.0, 2.0);
      assertEquals(1100L, strategy.calculateNextRetryDelay(0));
      assertEquals(4100L, strategy.calculateNextRetryDelay(2));
      assertEquals(-3L, strategy.calculateNextRetryDelay(3));
      // A negative count is rejected at construction.
      assertThrows(IllegalArgumentException.class, () -> new ExponentialDelayRetryStrategy(-1));
   }
}
