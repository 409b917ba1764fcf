package com.vmware.ph.client.upload.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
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

import stubs.phserver.PhServer;

public class UploadersTest {

   @TempDir
   File tmp;

   private File localFile(int size) throws Exception {
      byte[] content = new byte[size];
      new Random(size).nextBytes(content);
      File file = new File(tmp, "local-" + size + ".bin");
      Files.write(file.toPath(), content);
      return file;
   }

   /** The upload server credentials that the PH server stand-in issues for an upload request of collector "c". */
   public static String issueUploadCredentials(PhServer server, File data) throws Exception {
      new File(data, "manifests").mkdirs();
      Files.write(new File(data, "manifests/c").toPath(), new byte[] { '{', '}' });
      HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
            + "/ph/api/v1/upload_request?collectorId=c&uploadId=u&size=1").openConnection();
      request.setRequestMethod("POST");
      String answer = new String(request.getInputStream().readAllBytes());
      return answer.replaceAll(".*\"credentials\":\"([^\"]+)\".*", "$1");
   }

   @Test
   void jscape7UploaderLogsInAndUploadsOverHttpsWebActions() throws Exception {
      File data = new File(tmp, "ph");
      PhServer server = new PhServer(0, data, 1000);
      server.start();
      server.startHttps(0);
      SSLContext previous = SSLContext.getDefault();
      try {
         KeyStore keys = KeyStore.getInstance("PKCS12");
         try (InputStream in = Files.newInputStream(server.getHttpsKeyStore().toPath())) {
            keys.load(in, PhServer.KEY_STORE_PASSWORD.toCharArray());
         }
         TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         trust.init(keys);
         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(null, trust.getTrustManagers(), null);
         SSLContext.setDefault(ssl);

         String[] credentials = issueUploadCredentials(server, data).split(":");
         File file = localFile(3000);
         new com.vmware.ph.client.upload.impl.http.js7.UploaderImpl("https", "localhost", server.getHttpsPort(),
               credentials[0], credentials[1], 1000, null, "", null, 1)
               .uploadFile(file, new File("/dep_u7/3000_dep_u7.tar"), true, null);
         assertArrayEquals(Files.readAllBytes(file.toPath()),
               Files.readAllBytes(new File(data, "uploads/dep_u7/3000_dep_u7.tar").toPath()));

         assertThrows(UploadFailedException.class, () -> new com.vmware.ph.client.upload.impl.http.js7.UploaderImpl(
               "https", "localhost", server.getHttpsPort(), credentials[0], "wrong", 1000, null, "", null, 1)
               .uploadFile(file, new File("/dep_u8/x.tar"), true, null));
      } finally {
         SSLContext.setDefault(previous);
         server.stop();
      }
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
         int port = serverFactory.getListener("default").getPort();
         File file = localFile(5000);
         new com.vmware.ph.client.upload.impl.ftp.UploaderImpl("ftp", "127.0.0.1", port, "uploader", "secret",
               1024, null, "", null, 1).uploadFile(file, new File("/dep_up1/5000_dep_up1.tar"), true, null);
         assertArrayEquals(Files.readAllBytes(file.toPath()),
               Files.readAllBytes(new File(home, "dep_up1/5000_dep_up1.tar").toPath()));

         assertThrows(UploadFailedException.class, () -> new com.vmware.ph.client.upload.impl.ftp.UploaderImpl(
               "ftp", "127.0.0.1", port, "uploader", "wrong", 1024, null, "", null, 1)
               .uploadFile(file, new File("/dep_up2/x.tar"), true, null));
      } finally {
         server.stop();
      }
   }

   @Test
   void fileSystemUploaderCopiesIntoAFolderNamedAfterTheRemoteFile() throws Exception {
      File file = localFile(100);
      File target = new File(tmp, "target");
      new FileSystemUploader(target).uploadFile(file, new File("/remote/upload1"), false, null);
      assertArrayEquals(Files.readAllBytes(file.toPath()),
            Files.readAllBytes(new File(target, "upload1/" + file.getName()).toPath()));
   }

   @Test
   void retryDelaysGrowExponentiallyUpToTheLastAttempt() {
      ExponentialDelayRetryStrategy strategy = new ExponentialDelayRetryStrategy(3, 100L, 1000.0, 2.0);
      assertEquals(1100L, strategy.calculateNextRetryDelay(0));
      assertEquals(4100L, strategy.calculateNextRetryDelay(2));
      assertEquals(-3L, strategy.calculateNextRetryDelay(3));
      assertThrows(IllegalArgumentException.class, () -> new ExponentialDelayRetryStrategy(-1));
   }
}
