/*
 * Runs one FTP session with Apache Commons Net to store a local file remotely, resuming from an
 * offset. An instance is built directly or by Factory. connectLoginAndInit must run before
 * uploadFile or delete, which use the logged-in client. close logs out, disconnects and drops the
 * client, after which uploadFile throws IllegalStateException. Commands go through
 * executeFtpCommandWithBoolResult, which logs reply codes and turns exceptions into false, and
 * progress flows back to a TransferProgressListener as absolute file offsets.
 */
package com.vmware.ph.client.upload.impl.ftp;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.client.upload.TransferProgressListener;
import com.vmware.ph.client.upload.exception.FtpException;
import com.vmware.ph.client.upload.exception.FtpUploadFailedException;
import com.vmware.ph.client.upload.exception.UploadAuthenticationException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpUploader implements Closeable {
   
   /**
    * Keeps validated settings and builds a fresh FtpUploader on each create call. Proxy settings
    * are fetched from the provider at that moment, and a null provider means a direct connection.
    */
   public static class Factory {
      private final String protocol;
      private final String hostname;
      private final int port;
      private final String username;
      private final String password;

      private final ProxySettings.Provider proxyProvider;

      public String getProtocol() {
         return this.protocol;
      }

      public String getHostname() {
         return this.hostname;
      }

      public int getPort() {
         return this.port;
      }

      public String getUsername() {
         return this.username;
      }

      public String getPassword() {
         return this.password;
      }

      public ProxySettings getProxySettings() {
         if (null != this.proxyProvider) {
            return this.proxyProvider.loadProxySettings();
         }
         return null;
      }

      public Factory(String protocol, String hostname, int port, String username, String password,
            ProxySettings.Provider proxyProvider) {
         validateInput(protocol, hostname, port, username, password);

         this.protocol = protocol;
         this.hostname = hostname;
         this.port = port;
         this.username = username;
         this.password = password;
         this.proxyProvider = proxyProvider;
      }

      public FtpUploader create() {
         return new FtpUploader(this.protocol, this.hostname, this.port, this.username, this.password,
               getProxySettings());
      }
   }

   /**
    * Null after close; uploadFile refuses to run then.
    */
   protected FTPClient ftpClient;

   private final String protocol;
   private final String host;
   private final int port;
   private final String username;
   private final String password;

   final int CONNECTION_AND_SOCKET_TIMEOUT = 1200000;// 20 min

   private static final Logger log = LoggerFactory.getLogger(FtpUploader.class);

   public FtpUploader(String protocol, String hostname, int port, String username, String password,
         ProxySettings proxySettings) {
      validateInput(protocol, hostname, port, username, password);

      this.protocol = protocol;
      this.host = hostname;
      this.port = port;

      this.username = username;
      this.password = password;

      // Without proxy settings the client connects directly; otherwise FTPHTTPClient tunnels the
      // connections through the HTTP proxy using its credentials.
      if (proxySettings == null) {

         this.ftpClient = new FTPClient();
      } else {
         this.ftpClient = new FTPHTTPClient(proxySettings.getHostname(), proxySettings.getPort(),
               proxySettings.getUsername(), proxySettings.getPassword());
      }
   }

   public void connect() throws SocketException, IOException {
      final String msg = "Connecting to " + protocol + "://" + host + ":" + port;
      log.trace(msg + " ...");

      // Set before connecting so they apply to opening the socket; the connect and data timeouts
      // copy the 20-minute default.
      this.ftpClient.setDefaultTimeout(CONNECTION_AND_SOCKET_TIMEOUT);
      this.ftpClient.setConnectTimeout(this.ftpClient.getDefaultTimeout());
      this.ftpClient.setDataTimeout(this.ftpClient.getDefaultTimeout());
      // Make sure the control connection is kept alive while waiting for data
      // connection
      this.ftpClient.setControlKeepAliveTimeout(20);
      // Commons Net reads the previous value in seconds and this one in milliseconds. During a
      // transfer a NOOP is sent after 20 idle seconds, and its reply is awaited for up to 3
      // seconds.
      this.ftpClient.setControlKeepAliveReplyTimeout(3000);

      this.ftpClient.connect(host, port);
      log.trace(msg + " SUCCESS");
   }

   /**
    * Runs connect, then login, then sets the file type, in that order. An IOException during login
    * is absorbed into false by the helper, so it also surfaces as UploadAuthenticationException.
    * The return value reflects only the configuration step, and a false there does not throw.
    */
   public boolean connectLoginAndInit() throws UploadAuthenticationException, SocketException, IOException {
      connect();

      boolean success = executeFtpCommandWithBoolResult("Logging in", log, this.ftpClient, new BoolCommandExecutor() {
         @Override
         public boolean exec() throws IOException {
            return FtpUploader.this.ftpClient.login(FtpUploader.this.username, FtpUploader.this.password);
         }
      });
      if (!success) {
         throw new UploadAuthenticationException("Authentication failed for user " + this.username);
      }

      // set binary file transfer
      return executeFtpCommandWithBoolResult("Configuring client", log, this.ftpClient, new BoolCommandExecutor() {
         @Override
         public boolean exec() throws IOException {
            final Logger ftpCommandsLogger = LoggerFactory.getLogger(FtpUploader.class.getName() + ".wire");
            LogOutputStream streamToLogger = new LogOutputStream(ftpCommandsLogger);
            PrintWriter writer = new PrintWriter(streamToLogger);
            // With the true flag, PrintCommandListener masks login arguments, so the password is
            // not written to the .wire trace log. Each call adds another listener.
            PrintCommandListener listener = new PrintCommandListener(writer, true);

            FtpUploader.this.ftpClient.addProtocolCommandListener(listener);

            // Binary mode keeps file bytes unchanged. Passive mode is a local setting with no
            // server reply, so the result reports only whether the file type was accepted.
            boolean success = FtpUploader.this.ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            // enter passive mode
            FtpUploader.this.ftpClient.enterLocalPassiveMode();
            return success;
         }
      });
   }

   @Override
   public void close() throws IOException {
      // The nested finally blocks make disconnect run even if logout throws, and clear the client
      // even if disconnect throws. A refused logout is only logged.
      try {
         if (null != this.ftpClient) {
            boolean loggedOut = this.ftpClient.logout();
            if (!loggedOut) {
               log.error("Can't logout. Continuing.");
            }
         }
      } finally {
         try {
            if (null != this.ftpClient && this.ftpClient.isConnected()) {
               this.ftpClient.disconnect();
            }
         } finally {
            this.ftpClient = null;
         }
      }
   }

   public boolean delete(String fileName, String remoteFilePath) {
      // Joins path and name, e.g. "/up" and "a.tar" give "/up/a.tar", after a CWD whose reply is
      // overwritten and never checked. Returns true only for a 2xx DELE reply; IO errors are
      // logged and give false.
      String pathname = "" + remoteFilePath + "/" + fileName;
      int reply;
      try {
         reply = this.ftpClient.cwd(remoteFilePath);
         reply = this.ftpClient.dele(pathname);
         return FTPReply.isPositiveCompletion(reply);
      } catch (IOException e) {
         log.error("Failed deleting " + pathname, e);
         return false;
      }
   }

   public void uploadFile(File localFile, boolean shouldCreateFolder,
         String remotePathName, long startOffset, TransferProgressListener progressListener)
               throws IOException, FtpException, IllegalStateException {
      final int MB = 1024*1024;
      final int dontOverlapOveroffsetAllowanceByOneMB = MB;
      // Backs the resume point off by 1 MB and clamps it at 0: 5,000,000 becomes 3,951,424 and
      // 500,000 becomes 0. Reported progress counts bytes handed to the socket that may not have
      // reached the server yet, so restarting earlier rewrites that tail.
      startOffset = Math.max(0, startOffset - dontOverlapOveroffsetAllowanceByOneMB);

      log.info("Entering " + getClass()
            + ".uploadFile(localFile=" + localFile
            + ", remoteFile=" + remotePathName
            + ", startOffset=" + startOffset
            + ") ");

      if (null == this.ftpClient) {
         throw new IllegalStateException("ftpClient is null");
      }

      if (shouldCreateFolder) {
         // Creates only the direct parent with one MKD. Its result is ignored, so a failed MKD
         // does not stop the upload.
         ensureParentFolderExists(remotePathName);
      }

      try {
         FileInputStream input = null;
         try {
            input = new FileInputStream(localFile);
            // REST makes the server write from startOffset, and skip advances the local stream by
            // the same amount, which keeps both sides aligned. At offset 0 the whole file is sent.
            if (0 < startOffset) {
               this.ftpClient.setRestartOffset(startOffset);
               input.skip(startOffset);
            }

            if (null != progressListener) {
               // Adding startOffset makes the listener see absolute file positions, not the bytes
               // of this session.
               this.ftpClient.setCopyStreamListener(wrapProgressListener(progressListener, startOffset));
            }

            // Effectively final copy for use in the anonymous class
            final FileInputStream tmp = input;

            // A false STOR result, including an IOException the helper turned into false, becomes
            // FtpUploadFailedException, so a failed transfer always throws.
            boolean success = executeFtpCommandWithBoolResult(
                  "Uploading " + localFile.getAbsolutePath() + " to " + remotePathName,
                  log,
                  this.ftpClient,
                  new BoolCommandExecutor() {
                     @Override
                     public boolean exec() throws IOException {
                        return FtpUploader.this.ftpClient.storeFile(
                              remotePathName,
                              tmp);
                     }
                  });
            if (!success) {
               throw new FtpUploadFailedException("Could not upload file to remote path " + remotePathName);
            }
         } finally {
            // If we don't clear, we'll get a NPE when the STOR command
            // completes, see the javadoc for setCopyStreamListener
            if (null != this.ftpClient) {
               this.ftpClient.setCopyStreamListener(null);
            }

            IOUtils.closeQuietly(input);
         }
      } catch (IOException e) {
         // Only IO errors outside the wrapped command reach here, such as opening or skipping the
         // local file; they are rethrown unchanged.
         log.error("Failed uploading file '" + localFile.getName() + "' to '" + remotePathName + "'.", e);
         throw e;
      }
   }

   private boolean ensureParentFolderExists(String remoteFilePathName)
         throws IOException {
      // The folder is everything before the last slash, so "/p_dep_u1/5_dep_u1.tar" gives MKD
      // /p_dep_u1. Missing grandparents are not created.
      final int idx = remoteFilePathName.lastIndexOf("/");

      if (-1 == idx) {
         // We don't have parent folder in the file name string, so just push it
         // in the root
         return true;
      }

      final String dir = remoteFilePathName.substring(0, idx);
      return executeFtpCommandWithBoolResult("Creating folder ", log, this.ftpClient, new BoolCommandExecutor() {
         @Override
         public boolean exec() throws IOException {
            final int reply = FtpUploader.this.ftpClient.mkd(dir);
            return FTPReply.isPositiveCompletion(reply);
         }
      });
   }

   private CopyStreamListener wrapProgressListener(TransferProgressListener listener,
         final long startingOffset) {
      return new CopyStreamListener() {
         public void bytesTransferred(long totalBytesTransferred,
               int bytesTransferred, long streamSize) {
            // Reports startingOffset plus the session total. The log line fires only when the
            // total is an exact multiple of 1 MB, e.g. 2,097,152 logs "Read 2 MB"; totals that
            // step past a boundary skip that line.
            listener.notifyForTransferProgressUpdate(startingOffset + totalBytesTransferred);

            final int MB = 1024*1024;
            if (0 == totalBytesTransferred % MB) {
	       log.info("Read " + (totalBytesTransferred / MB) + " MB from the file which is being uploaded over FTP. (may not be transferred yet, those are bytes sent to the socket.)");
	    }
         }

         public void bytesTransferred(CopyStreamEvent event) {
            bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
         }
      };
   }

   /**
    * Passes no exception to throw, so failure arrives only as false. Exceptions escaping the
    * command, unchecked ones included, are logged and also reported as false.
    */
   private boolean executeFtpCommandWithBoolResult(
         String actionBeingPerformed, Logger log, FTPClient ftp,
         BoolCommandExecutor c) {
      try {
         return executeFtpCommandWithReply(actionBeingPerformed, log, ftp, null, c);
      } catch (Exception e) {
         /*
          * Should't happen, and if it does, log the issue and "pretend" it
          * didn't succeed
          */
         log.error(actionBeingPerformed + " FAILED", e);
         return false;
      }
   }

   private <T extends Exception> boolean executeFtpCommandWithReply(
         String actionBeingPerformed, Logger log, FTPClient ftp,
         T exceptionBeingThrownOnFailure, BoolCommandExecutor c) throws T {
      // An IOException from the command counts as a false result. The reply code read afterwards
      // is the server's last reply and is logged with the outcome. A non-null exception argument
      // would be thrown on failure, but the one caller passes null.
      log.trace(actionBeingPerformed + " ...");

      boolean success;
      try {
         success = c.exec();
      } catch (IOException e) {
         log.error(actionBeingPerformed + " FAILED", e);
         success = false;
      }

      int reply = ftp.getReplyCode();

      if (!success) {
         log.error(actionBeingPerformed + " FAILED (" + reply + ")");
         if (null != exceptionBeingThrownOnFailure) {
            throw exceptionBeingThrownOnFailure;
         }
      } else {
         log.trace(actionBeingPerformed + " SUCCESS (" + reply + ")");
      }
      return success;
   }

   private interface BoolCommandExecutor {
      boolean exec() throws IOException;
   }

   private static void validateInput(String protocol, String hostname,
         int port, String username, String password) {
      // Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
      // blank text. The password only has to be non-null, so an empty one passes.
      Validate.notBlank(protocol);
      Validate.notBlank(hostname);
      Validate.isTrue(port > 0, "Port must be a positive integer");
      Validate.notBlank(username);
      Validate.notNull(password);
   }

   /**
    * Writes each line written to the stream to the given logger at trace level.
    */
   private static class LogOutputStream extends OutputStream {
      final Logger log;

      public LogOutputStream(Logger logger) {
         this.log = logger;
      }

      private final String lineSeparator = System.getProperty("line.separator");

      private final StringBuffer buffer = new StringBuffer();

      @Override
      public void write(int b) throws IOException {
         // Each byte becomes one char, so multi-byte characters arrive split. A line is logged and
         // the buffer cleared at CR, LF or the platform separator. So "USER x\r\n" logs "USER x"
         // at CR, then an empty line for the lone LF.
         char ch = (char) b;
         this.buffer.append(ch);

         boolean endsWithNewLine = endsWithLineSeparator()
               || 10 == b || 13 == b;
         if (endsWithNewLine) {
            this.log.trace(this.buffer.toString().trim());
            this.buffer.setLength(0);
         }
      }

      private boolean endsWithLineSeparator() {
         // Compares the buffer's tail with line.separator character by character; a buffer shorter
         // than the separator returns false.
         final int bufLen = this.buffer.length();
         final int newLineLen = this.lineSeparator.length();
         if (newLineLen <= bufLen) {
            for (int i = 0; i < newLineLen; i++) {
               final char cBuff = this.buffer.charAt(bufLen - newLineLen + i);
               final char cSep = this.lineSeparator.charAt(i);
               if (cBuff != cSep) {
                  return false;
               }
            }
            return true;
         }
         return false;
      }
   }
}
