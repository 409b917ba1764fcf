/*
 * Uploads one local file over HTTP to a remote folder through a Session opened for each call.
 * upload logs in by building a JscapeWebSession, creates the folder if asked, changes into it and
 * reports progress 0. It then runs the session's upload on a single-thread executor while the
 * calling thread polls the task once a minute. An IOException from the worker is rethrown as is
 * and any other worker failure is wrapped in one. The finally block closes the session and stops
 * the executor, so an HttpUploader holds only connection settings between calls.
 */
package com.vmware.ph.client.upload.impl.http.js7;

import com.vmware.ph.client.exceptions.Exceptions;
import com.vmware.ph.client.upload.TransferProgressListener;
import com.vmware.ph.client.upload.exception.UploadAuthenticationException;
import com.vmware.ph.client.upload.exception.UploadFailedException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUploader {
   private static final Logger log = LoggerFactory.getLogger(HttpUploader.class);

    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final HttpHost proxy;
    private final String proxyUser;
    private final String proxyPass;

    /**
     * Sent as the domain query parameter of the login request, apart from the username.
     */
    private final String domain;

    /**
     * Only stores the settings, and no connection is made until upload. Note that domain is the
     * fourth argument and comes before password.
     */
    public HttpUploader(String host,
                        int port,
                        String username,
                        String domain,
                        String password,
                        HttpHost proxy,
                        String proxyUser,
                        String proxyPass
    ) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.proxy = proxy;
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
        this.domain = domain;
    }

    /**
     * Upload/copy a file to the target FTPS server.
     */
    public void upload(
       File localFile,
       boolean shouldCreateFolder,
       final String remoteFolder, 
       final String remoteFileName, 
       TransferProgressListener iTransferProgressListener
       ) throws IOException, UploadAuthenticationException, UploadFailedException {
        Exceptions.traceEnteringWithInput(log,
           "localFile=" + localFile +
              ", remoteFolder=" + remoteFolder +
              ", remoteName=" + remoteFileName);
        // Built before the try block: if login fails, JscapeWebSession has already shut down its
        // own connections, so finally has nothing to close.
        final Session session = createFtpsiteWebSession();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // mkdir runs before cwd so that cwd finds the folder; a non-200 answer to either
            // throws IOException and the upload never starts.
            if ( shouldCreateFolder ) {
                session.mkdir(remoteFolder);
            }
            session.cwd(remoteFolder);
            if(null != iTransferProgressListener) {
               iTransferProgressListener.notifyForTransferProgressUpdate(0);
            }
            // The upload runs on the executor's only thread, so this thread stays free to poll and
            // to use the session between polls.
            Callable<Void> callable = makeUploadTask(session, localFile, remoteFileName, iTransferProgressListener);
            Future<Void> task = executor.submit(callable);
            // isDone turns true on success, failure or cancellation; after a successful get the
            // loop ends at this check.
            while(!task.isDone()) {
               // The timeout only paces the polling; the upload itself has no timeout
               try {
                  task.get(1, TimeUnit.MINUTES);
               } catch(InterruptedException ex) {
                  // The worker is not stopped here; it keeps running until finally calls
                  // shutdownNow, which interrupts it.
                  String msg = "Waiting for upload interrupted.";
                  log.error(msg, ex);
                  throw new IOException("Waiting for upload interrupted.", ex);
               } catch(ExecutionException ex) {
                  String msg = "Upload thread failed.";
                  log.error(msg, ex);
                  if(ex.getCause() instanceof IOException) {
                     throw (IOException) ex.getCause();
                  } else {
                     throw new IOException(msg, ex);
                  }
               } catch(TimeoutException te) {
                  log.info("Still waiting for upload to complete");
                  // Keeps the session in use while waiting.
                  session.cwd(remoteFolder);
               }
                
            }
        } finally {
            Exceptions.traceExiting(log);
            // The session is closed before shutdownNow, so its connections are ended even when the
            // worker was left running after an interrupt.
            session.close();
            executor.shutdownNow();
        }
    }

    /**
     * Wraps session.upload in a Callable so the executor hands back its exceptions inside an
     * ExecutionException.
     */
    private Callable<Void> makeUploadTask(
       final Session session, 
       final File localFile, 
       final String remoteFileName,
       final TransferProgressListener iTransferProgressListener
    ) {
       return new Callable<Void>() {
          @Override
          public Void call() throws Exception {
             session.upload(localFile, remoteFileName, iTransferProgressListener);
             return null;
          }
       };
    }

    /**
     * Each call logs in anew, because the JscapeWebSession constructor sends the login request. A
     * login IOException becomes UploadAuthenticationException, and HTTPS is always requested.
     */
    private Session createFtpsiteWebSession() throws UploadAuthenticationException {
        return new JscapeWebSession(host, port, username, password, domain, true, proxy, proxyUser, proxyPass);
    }
}
