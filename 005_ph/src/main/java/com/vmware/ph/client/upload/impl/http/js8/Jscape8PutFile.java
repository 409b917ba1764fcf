package com.vmware.ph.client.upload.impl.http.js8;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.client.common.StringUtil;
import com.vmware.ph.client.common.TlsRestClientBuilderFactory;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.client.exceptions.Exceptions;
import com.vmware.ph.exceptions.SystemException;
import com.vmware.ph.client.upload.TransferProgressListener;
import com.vmware.ph.client.upload.exception.HttpUploadFailedException;
import com.vmware.ph.client.upload.exception.UploadFailedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jscape8PutFile implements Callable<Void> {

   private static final Logger log = LoggerFactory.getLogger(Jscape8PutFile.class);

   private static final String LOGIN_URL_TEMPLATE = "%s/rest/login";

   private static final String LOGOUT_URL_TEMPLATE = "%s/rest/logout";

   /**
    * Uploads data into the given remote directory, starting at the given offset of the remote file.
    */
   private static final String UPLOAD_URL_TEMPLATE = "%s/rest/files?directory=%s&offset=%s";

   /**
    * Create a remote folder.
    */
   private static final String CREATE_FOLDER_TEMPLATE = "%s/rest/files/directories?path=%s";

   /**
    * List a remote folder.
    */
   private static final String LIST_FOLDER_TEMPLATE = "%s/rest/files/list?path=%s";

   /**
    * Query the transfer progress.
    */
   private static final String GET_PROGRESS_TEMPLATE = "%s//rest/files/transfer/progress";

   private static final String AUTHN_TEMPLATE = "{\"domain\":\"%s\",\"username\":\"%s\", \"password\":\"%s\"}";

   private static final Charset UTF8 = Charset.forName("UTF-8");

   /**
    * JS8 host.
    */
   private final String host;

   /**
    * JS8 port, e.g. '8080'
    */
   private final int port;

   /**
    * JS8 server address, e.g. "http://files.example:8080"
    */
   private final String address;

   /**
    * Username, without the domain.
    */
   private final String username;

   /**
    * Password.
    */
   private final String password;

   /**
    * Domain to log in to.
    */
   private final String domainName;

   /**
    * Path to a folder to use, starting with file system root, e.g. "c:/jscape8_test/somerandomfolder/endpoint1"
    */
   private final String remoteDirectoryPath;

   /**
    * File name without the path.
    */
   private final String remoteFileName;

   /**
    * Whether the remote folder is created before uploading.
    */
   private final boolean shouldCreateFolder;

   /**
    * Proxy to connect through, or null.
    */
   private final ProxySettings proxy;

   /**
    * For reporting progress to.
    */
   private final TransferProgressListener progressListener;

   /**
    * Number of bytes uploaded per request.
    *
    */
   private final long chunkSize;

   /**
    * Number of times to try uploading in case of transient errors.
    *
    */
   private final int maxAttempts;

   /**
    * Local file to upload.
    */
   private final File localFile;

   /**
    * Session cookie extracted at login, sent with each chunk upload.
    *
    */
   private String sessionId;

   public Jscape8PutFile(final String protocol,
                         final String host,
                         final int port,
                         final String username,
                         final String domainName,
                         final String password,
                         final ProxySettings proxy,
                         final File localFile,
                         final String remoteDirectoryPath,
                         final String remoteFileName,
                         final long chunkSize,
                         final TransferProgressListener progressListener,
                         final int maxResumesBeforeFailure,
                         final boolean shouldCreateFolder) {
      super();

      this.host = host;
      this.port = port;
      this.shouldCreateFolder = shouldCreateFolder;
      this.address = protocol + "://" + host + ":" + port;
      this.username = username;
      this.domainName = domainName;
      this.password = password;
      this.localFile = localFile;
      this.remoteDirectoryPath = remoteDirectoryPath;
      this.remoteFileName = remoteFileName;
      this.proxy = proxy;
      this.chunkSize = chunkSize;
      this.progressListener = progressListener;
      this.maxAttempts = maxResumesBeforeFailure;

      assert localFile.isFile();
   }

   @Override
   public Void call() throws UploadFailedException {

      // kept across attempts, so a retry resumes at the chunk that failed
      long from = 0;

      log.debug(">> Starting upload of '{}' as remote file '{}' at remote folder '{}'",
                localFile.getAbsolutePath(),
                remoteFileName,
                remoteDirectoryPath);

      boolean success = false;
      for (int i = 1; i <= maxAttempts && !success; i++) {
         HttpClient client = null;
         try {
            log.info("Starting JS8 upload attempt {} of {}", i, maxAttempts);

            client =
               createClient(proxy, host, port, domainName, username, password);

            // log in, set this.sessionId
            final Header loginHeader = login(client, address, domainName, username, password);
            sessionId = getSessionId(loginHeader.getValue());
            log.debug("Successfully logged in to {}, sessionId={}", address, StringUtil.obfuscate(sessionId));

            if (shouldCreateFolder) {
               createFolder(client, remoteDirectoryPath);
            }

            final long fileLen = localFile.length();

            // TODO Refactor to "do {} while()"
            while (from < fileLen) {
               final long to = Math.min(fileLen - 1, from + chunkSize - 1);

               uploadChunk(client, from, to);

               progressListener.notifyForTransferProgressUpdate(to);

               from += chunkSize;
            } // while() uploading

            logout(client);

            success = true;
            log.info("JS8 upload attempt {} of {} completed successfully.", i, maxAttempts);
         } catch (final Exception e) {
            if (i >= maxAttempts) {
               log.error(">> FAILED uploading '{}' as remote file '{}' at remote folder '{}'",
                         localFile.getAbsolutePath(),
                         remoteFileName,
                         remoteDirectoryPath);

               log.error("", e);

               if (UploadFailedException.class.isAssignableFrom(e.getClass())) {
                  throw (UploadFailedException) e;
               } else {
                  throw new UploadFailedException(e);
               }
            } else {
               log.warn("Upload attempt " + i + "  of " + maxAttempts + " failed. Continuing with next attempt.", e);
            }

         } finally {
            // each attempt has a client and connection manager of its own
            if (client != null) {
               client.getConnectionManager().shutdown();
            }
         }
      } // try max times

      log.debug(">> Successfully uploaded '{}' as remote file '{}' at remote folder '{}'",
                localFile.getAbsolutePath(),
                remoteFileName,
                remoteDirectoryPath);

      return null;
   }

   /**
    * Creates a client with the JS8 credentials and, if a proxy is given, the proxy and its credentials.
    *
    * TODO Decide what type of timeouts? How long? There may be 2 types of timeouts:
    *
    * <ul>
    * <li>No data received under a certain threshold</li>
    * <li>Operation took too long.. e.g. stuck on write</li>
    * </ul>
    */
   private static HttpClient createClient(final ProxySettings ps,
                                          final String host,
                                          final int port,
                                          final String domainName,
                                          final String username,
                                          final String password) {
      // key
      final AuthScope authScope = new AuthScope(host, port, domainName);

      // value
      final Credentials credentials = new UsernamePasswordCredentials(username, password);

      final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
      credentialsProvider.setCredentials(authScope, credentials);

      PoolingClientConnectionManager conManager = TlsRestClientBuilderFactory.createCustomizedConnectionManager();

      DefaultHttpClient httpClient = new DefaultHttpClient(conManager);
      httpClient.setCredentialsProvider(credentialsProvider);

      // for proxies
      if (null != ps) {
         final HttpHost proxy = new HttpHost(ps.getHostname(), ps.getPort());
         AuthScope proxyAuthScope = new AuthScope(proxy);
         if (!StringUtils.isBlank(ps.getUsername())) {
            UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(ps.getUsername(), ps.getPassword());
            // May or may not conflict with the JS8 creds above.
            credentialsProvider.setCredentials(proxyAuthScope, proxyCredentials);
         }
         httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
      }

      return httpClient;
   }

   private static String getSessionId(final String cookieValue) {
      final Scanner scanner = new Scanner(cookieValue);
      final String res = scanner.useDelimiter(";").next();
      scanner.close();
      return res;
   }

   public static class LoginFailedException extends SystemException {

      public LoginFailedException() {
         super();
      }

      public LoginFailedException(final String msg) {
         super(msg);
      }

      public LoginFailedException(final String msg, final Throwable cause) {
         super(msg, cause);
      }

      public LoginFailedException(final Throwable cause) {
         super(cause);
      }

      @Override
      public String getDebugMessage() {
         return null;
      }
   }

   /**
    * Escapes backslashes and double quotes so the value can be placed in a JSON string.
    */
   private static String escapeJson(final String value) {
      if (null == value) {
         return null;
      }
      return value.replace("\\", "\\\\").replace("\"", "\\\"");
   }

   private static Header login(final HttpClient client,
                               final String address,
                               final String domainName,
                               final String username,
                               final String password) {

      Header result = null;

      Exceptions.traceEntering(log);
      try {

         final URL url;
         try {
            url = new URL(String.format(LOGIN_URL_TEMPLATE, address));
         } catch (final MalformedURLException e) {
            Exceptions.logAsErrorAndThrow(log,
                                          "Login cannot be executed. Failing.",
                                          new Bug("URL for login in the code is wrong.", e));
            // logAsErrorAndThrow always throws
            throw new Bug("Exceptions.logAsErrorAndThrow should not allow this line to be reached");
         }

         final String authenticationString =
            String.format(AUTHN_TEMPLATE, escapeJson(domainName), escapeJson(username), escapeJson(password));
         final HttpPost method = new HttpPost(url + "");

         try {
            StringEntity body = new StringEntity(authenticationString, UTF8);
            body.setContentType("application/json");
            method.setEntity(body);

            HttpResponse response = executeMethod(client, method);

            final Header[] cookies = response.getHeaders("Set-Cookie");

            for (final Header cookie : cookies) {
               final String cookieValue = cookie.getValue();

               if (cookieValue.startsWith("JSESSIONID=")) {
                  result = cookie;
                  return result;
               }
            }

            // TODO Extract a constant message
            final String message = "Authentication data was not found.";
            Exceptions.logAsErrorAndThrow(log, message, new Bug(message));
            // logAsErrorAndThrow always throws
            throw new Bug("Exceptions.logAsErrorAndThrow should not allow this line to be reached");
         } catch (final IOException e) {
            Exceptions.logAsErrorAndThrow(log, "login FAILED.", new LoginFailedException(e));
            // logAsErrorAndThrow always throws
            throw new Bug("Exceptions.logAsErrorAndThrow should not allow this line to be reached");
         }
      } finally {
         Exceptions.traceExitingWithResult(log, null != result ? "OK" : null);
      }
   }

   /**
    * @param client
    * @param remoteFolder
    * @throws IOException
    */
   private void createFolder(final HttpClient client,
                             final String remoteFolder) throws IOException {

      Exceptions.traceEnteringWithInput(log, remoteFolder);

      // Set result FAILED! for now, change if OK is reached
      String result = "FAILED!";

      try {
         final URL url;
         try {
            url = new URL(String.format(CREATE_FOLDER_TEMPLATE, address, URLEncoder.encode(remoteFolder, UTF8)));
         } catch (final MalformedURLException e) {
            Exceptions.logAsErrorAndThrow(log,
                                          "Create folder cannot be executed. Failing.",
                                          new Bug("URL for REST call in the code is wrong.", e));
            // unreachable statement - just to satisfy compiler
            return;
         }

         final HttpPut method = new HttpPut(url + "");

         try {
            executeMethod(client, method);
            result = "OK";
         } catch (final IOException e) {
            final String logMessage = "Could not create folder " + remoteFolder + "! ";
            log.error(logMessage, e);
            throw e; // ! IOException
         }
      } finally {
         Exceptions.traceExitingWithResult(log, result);
      }
   }

   /**
    * @param client
    * @param remoteFolder
    * @throws IOException
    */
   private void listFolder(final HttpClient client,
                           final String remoteFolder) throws IOException {

      Exceptions.traceEnteringWithInput(log, remoteFolder);

      // Set result FAILED! for now, change if OK is reached
      String result = "FAILED!";

      try {
         final URL url;
         try {
            url = new URL(String.format(LIST_FOLDER_TEMPLATE, address, URLEncoder.encode(remoteFolder, UTF8)));
         } catch (final MalformedURLException e) {
            Exceptions.logAsErrorAndThrow(log,
                                          "List folder be executed. Failing.",
                                          new Bug("URL for REST call in the code is wrong.", e));
            // unreachable statement - just to satisfy compiler
            return;
         }

         final HttpPut method = new HttpPut(url + "");

         try {
            executeMethod(client, method);

            // TODO Decide how to handle case status is 200 but there is {"errorInfo":{...}} in the body.

            result = "OK";
         } catch (final IOException e) {
            final String logMessage = "Could not list folder " + remoteFolder + "! ";
            log.error(logMessage, e);
            throw e; // ! IOException
         }
      } finally {
         Exceptions.traceExitingWithResult(log, result);
      }
   }

   /**
    * Always returns -1.
    *
    * @param client
    * @return
    */
   private long getProgress_DoNotUseThereIsABugInServerImplementation(final HttpClient client) {
      Exceptions.traceEntering(log);

      final long result = -1;
      try {
         URL url;
         try {
            url = new URL(String.format(GET_PROGRESS_TEMPLATE, address));
         } catch (final MalformedURLException e) {
            final String msg = "Wrong URL template in the code: " + GET_PROGRESS_TEMPLATE;
            final Bug bug = new Bug(msg, e);
            log.error(msg, bug);
            throw bug;
         }

         final HttpGet method = new HttpGet(url + "");

         executeMethod(client, method);
      } catch (final IOException e) {
         final String msg = "Failed getting progress. Continuing as if nothing happened ;)";
         log.error(msg, e);
         return result;
      } finally {
         Exceptions.traceExiting(log);
      }

      return result;
   }

   /**
    * Executes the request. For a non-2xx response, up to 1M bytes of the body are logged at trace level.
    *
    * @param client
    * @param method
    * @return
    * @throws IOException
    * @throws ClientProtocolException
    */
   private static HttpResponse executeMethod(final HttpClient client,
                                             final HttpRequestBase method) throws IOException, ClientProtocolException {
      log.trace("Executing {} ... ", method);
      try {
         final HttpResponse response = client.execute(method);

         final int statusCode = response.getStatusLine().getStatusCode();

         if (HttpStatus.SC_OK <= statusCode && statusCode < HttpStatus.SC_MULTIPLE_CHOICES) {
            log.trace("Executing {} DONE. Response: {}", method, response);
         } else {
            log.trace("Executing {} FAILED. Response: {}", method, response);

            final HttpEntity entity = response.getEntity();
            Header contentType = entity.getContentType();

            // Assume UTF8 if we cannot obtain a charset otherwise.
            Charset charset = UTF8;

            // Parse the content type in order to find the charset
            if (null != contentType) {
               final String[] split = contentType.getValue().split(";");

               try {
                  for (String s : split) {
                     if (s.toLowerCase().startsWith("charset=")) {
                        String csName = s.substring("charset=".length());

                        final boolean supported = Charset.isSupported(csName);
                        if (supported) {
                           charset = Charset.forName(csName);
                           break;
                        }
                     }
                  }
               } catch (final Exception e) {
                  log.warn("Cannot figure out the charset of the error, will default to " + UTF8, e);
               }
            }

            final InputStream content = entity.getContent();

            // up to 1.048.576 bytes is up to 2M of UTF-16 text
            final String s;
            if (null != content) {
               s = convertStreamToString(new LimitedLengthInputStream(content, 1048576), charset);
            } else {
               s = "n/a";
            }
            log.trace("Executing {} FAILED. Response body: {}", method, s);
         }
         return response;
      } finally {
         // release the connection
         method.reset();
      }
   }

   /**
    * Helper class to help prevent taking too much memory from the content.
    *
    */
   private static class LimitedLengthInputStream extends InputStream {

      private final InputStream decorated;

      private long leftToRead;

      public LimitedLengthInputStream(InputStream decorated, final long length) {
         super();
         this.decorated = decorated;
         this.leftToRead = length;
      }

      @Override
      public int read() throws IOException {
         if (0 < leftToRead) {
            leftToRead--;
            return decorated.read();
         } else
            return -1;
      }
   }

   /**
    * @param client
    * @param from - from offset, inclusive
    * @param to - to offset, inclusive
    */
   private void uploadChunk(final HttpClient client,
                            final long from,
                            long to) {

      final String sOffset = "offset from " + from + " to " + to;
      Exceptions.traceEnteringWithInput(log, sOffset);

      // Set result FAILED! for now, change if OK is reached
      String result = "FAILED!";

      try {

         //
         // Network stuff ....
         //
         URL url = new URL(String.format(UPLOAD_URL_TEMPLATE, address, URLEncoder.encode(remoteDirectoryPath, UTF8), from));

         final HttpPut put = new HttpPut(url + "");
         put.addHeader("Cookie", sessionId);

         //
         // Upload stuff...
         //

         to = Math.min(to, localFile.length() - 1);
         final long fileChunkLength = to - from + 1;

         // Use a decorator to limit the length of the stream

         try (InputStream in = new FileInputStream(localFile)) {
            in.skip(from);
            // upload chunk only

            try (final InputStream fileChunkInputStream = new LimitedLengthInputStream(in, fileChunkLength)) {

               // Needed to use a boundary, it should never occur in the content
               // Preferring a readable time stamp for a boundary over a security through obscurity hash
               final String boundary = Long.toHexString(System.currentTimeMillis());

               MultipartEntity multiPart = new MultipartEntity(HttpMultipartMode.STRICT, boundary, UTF8);
               InputStreamBody body = new InputStreamBody(fileChunkInputStream, remoteFileName);

               FormBodyPart bodyPart = new FormBodyPart("data", body);
               multiPart.addPart(bodyPart);

               put.setEntity(multiPart);

               final HttpResponse response = executeMethod(client, put);

               if (isResponseOk(response)) {
                  result = response + "";
               } else {

                  throw new HttpUploadFailedException("Failed uploading " + sOffset + " of " + remoteDirectoryPath + "/"
                                                      + remoteFileName + ". Server response was " + response);
               }
            }

         }

      } catch (final IOException e) {
         // TODO Consider adding offsets to the message
         final String msg = "Failed uploading chunk [,].";
         Exceptions.logAsErrorAndThrow(log, msg + "Wrapping and rethrowing.", new UploadFailedException(msg, e));
         // unreachable statement - just to satisfy compiler
         return;
      } finally {
         Exceptions.traceExitingWithResult(log, result);
      }
   }

   /**
    * TODO Migrate this method + the same one for JS7 to the common common.
    *
    * @param response
    * @return
    */
   private boolean isResponseOk(HttpResponse response) {
      if (null != response && null != response.getStatusLine()) {

         final StatusLine statusLine = response.getStatusLine();
         final int statusCode = statusLine.getStatusCode();

         // any 2xx is accepted
         if (HttpStatus.SC_OK <= statusCode && statusCode < HttpStatus.SC_MULTIPLE_CHOICES) {
            return true;
         }
      }
      // anything falling through here is NOT OK
      return false;
   }

   private void logout(final HttpClient client) {

      Exceptions.traceEntering(log);
      try {
         URL url;
         try {
            url = new URL(String.format(LOGOUT_URL_TEMPLATE, address));
         } catch (final MalformedURLException e) {
            final String msg = "Wrong URL template in the code: " + LOGOUT_URL_TEMPLATE;
            final Bug bug = new Bug(msg, e);
            log.error(msg, bug);
            throw bug;
         }

         final HttpPost method = new HttpPost(url + "");

         executeMethod(client, method);
      } catch (final IOException e) {
         final String msg = "Failed logging out. Continuing as if nothing happened ;)";
         log.error(msg, e);
         return;
      } finally {
         Exceptions.traceExiting(log);
      }
   }

   /**
    * Use Apache's implementation.
    *
    * @param is
    * @param charset
    * @return
    * @throws IOException
    */
   public static String convertStreamToString(final InputStream is,
                                              final Charset charset) throws IOException {
      StringWriter writer = new StringWriter();
      IOUtils.copy(is, writer, charset);
      return writer.toString();
   }
}
