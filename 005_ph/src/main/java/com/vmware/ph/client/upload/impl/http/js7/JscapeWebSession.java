/*
 * Speaks a form-based HTTP file-transfer protocol through one Apache DefaultHttpClient per
 * session. The constructor sets up proxy and host credentials, then logs in with a GET. The
 * client's cookie store keeps what that response sets and sends it with later requests. mkdir and
 * cwd post a form to action/ naming the action, and upload posts a multipart body to
 * action/upload, streaming the file through a FileBody subclass that reports progress. Each POST
 * is judged by checkResponse, which accepts only status 200. close shuts the connection manager
 * down, and the session cannot be used after that.
 */
package com.vmware.ph.client.upload.impl.http.js7;

import com.vmware.ph.client.common.TlsRestClientBuilderFactory;
import com.vmware.ph.client.upload.TransferProgressListener;
import com.vmware.ph.client.upload.exception.HttpUploadFailedException;
import com.vmware.ph.client.upload.exception.UploadAuthenticationException;
import com.vmware.ph.client.upload.exception.UploadFailedException;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Session} based on JScape's WebSession.
 */
class JscapeWebSession implements Session {
    private static final Logger log = LoggerFactory.getLogger(JscapeWebSession.class);

    /**
     * Owns the pooled connections and the cookie store, shared by every request of this session,
     * including cwd calls HttpUploader makes from another thread while an upload runs.
     */
    private final DefaultHttpClient httpclient;
    private final String hostname;
    private final int port;
    /**
     * A master switch: toURI uses https only when this flag and the per-call flag are both true.
     */
    private final boolean useHttps;

    public JscapeWebSession(
            String hostname,
            int port,
            String username,
            String password,
            String domain,
            boolean useHttps,
            final HttpHost proxy,
            final String proxyUser,
            final String proxyPass
    ) throws UploadAuthenticationException {

        this.hostname = hostname;
        this.port = port;
        this.useHttps = useHttps;

        // The pooling manager comes from the shared TLS factory, so TLS settings for https URIs
        // are set there, not in this class.
        PoolingClientConnectionManager conManager =
           TlsRestClientBuilderFactory.createCustomizedConnectionManager();

        httpclient = new DefaultHttpClient(conManager);

        // Proxy credentials are scoped by AuthScope to the proxy's host and port; without a
        // proxyUser the proxy is used with no credentials.
        if (proxy != null) {
            httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            if (proxyUser != null) {
                httpclient.getCredentialsProvider().setCredentials(
                        new AuthScope(proxy),
                        new UsernamePasswordCredentials(proxyUser, proxyPass));
            }
        }
        // Credentials for the target host on any port answer HTTP authentication challenges; this
        // is separate from the query-string login below.
        configureHttpAuth(username, password);

        try {
            // Attempt to login
            loginGet(username, password, domain);
        } catch (IOException e) {
            String msg = "Authentication failed for user " + username;
            UploadAuthenticationException authenticationException = new UploadAuthenticationException(msg, e);
            log.error(msg + ". Throwing new " + authenticationException, e);
            // the caller gets no session to close, so the connections end here
            httpclient.getConnectionManager().shutdown();
            throw authenticationException;
        }
    }

    /**
     * The GET is sent for its side effects, such as cookies. Its body is discarded so the pooled
     * connection is released, and the status is logged but never checked.
     */
    private void doGetIgnoreResult(HttpGet rootReq) throws IOException, ClientProtocolException {
        HttpResponse resp = httpclient.execute(rootReq);
        logResponse(resp);
        EntityUtils.consumeQuietly(resp.getEntity());
        log.debug("Cookies: " + httpclient.getCookieStore().getCookies());
    }

    private void configureHttpAuth(String username, String password) {
        httpclient.getCredentialsProvider().setCredentials(
                new AuthScope(hostname, AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(username, password));
    }

    /**
     * Only a transport failure surfaces here, since any HTTP status counts as logged in. Each
     * value is URL-encoded, so a password a&b is sent as a%26b, while the continue parameter is
     * appended as written.
     */
    private void loginGet(String username, String password, String domain) throws IOException {
        String path = String.format("action/login?domain=%s" +
                "&username=%s" +
                "&password=%s" +
                "&continue=/action/cwd?filename=/",
                encodeQueryValue(domain), encodeQueryValue(username), encodeQueryValue(password));
        HttpGet getMethod = new HttpGet(toURI(path, true));
        doGetIgnoreResult(getMethod);
   }

    // Encodes a query parameter value; null is kept as the text "null".
    private static String encodeQueryValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Builds a URL-encoded form POST whose Referer header repeats the request URI itself; any
     * status other than 200 throws IOException through checkResponse.
     */
    private void postFormData(List<NameValuePair> data, String path, boolean https) throws IOException {
        URI uri = toURI(path, https);
        log.info("Preparing POST request to " + uri);
        HttpPost postReq = new HttpPost(uri);
        postReq.addHeader("Referer", uri.toString());
        postReq.addHeader("Cache-Control", "no-cache");

        try {
            postReq.setEntity(new UrlEncodedFormEntity(data));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Unexpected support error.", e);
        }

        //         application/x-www-form-urlencoded is the default content type if none is added.
        postReq.addHeader("Content-Type", "application/x-www-form-urlencoded");
        log.debug("Request headers: " + Arrays.asList(postReq.getAllHeaders()));
        HttpResponse response = httpclient.execute(postReq);
        logResponse(response);
        checkResponse(response);
    }

    /**
     * Consumes the body before testing the code, so the connection returns to the pool even when
     * this then throws. Only exactly 200 passes, so a 201 or a 302 redirect fails.
     */
    private void checkResponse(HttpResponse response) throws IOException {
        if(response.getStatusLine() == null) {
            throw new IOException("No status line.");
        }
        EntityUtils.consumeQuietly(response.getEntity());

        int statusCode = response.getStatusLine().getStatusCode();
        if(statusCode != 200) {
            throw new IOException("Unexpected response code" + statusCode + ".");
        }
    }

    /**
     * Used for debug logging only. It reports whether a body exists but never reads it, so the
     * entity can still be consumed afterwards.
     */
    private void logResponse(HttpResponse response) {
        log.debug("Got response status line: " + response.getStatusLine());
        log.debug("Response entity: " + (response.getEntity() != null ? "present" : "missing"));
        log.debug("Response headers: " + Arrays.asList(response.getAllHeaders()));
    }

    private NameValuePair toPair(String name, String value) {
        return new BasicNameValuePair(name, value);
    }

    private URI toURI(String path, boolean https) {
        return URI.create(String.format("http%s://%s:%d/%s", (https && useHttps ? "s" : ""), hostname, port, path));
    }

    @Override
    public void mkdir(String remotePath) throws IOException {
        log.info("Creating directory " + remotePath);
        doDirAction(remotePath, "mkdir");
    }

    /**
     * mkdir and cwd share one form: filename carries the remote path and action selects the
     * operation, while oldname, sortedColumnIndex and sortedAscending always carry the fixed
     * values below.
     */
    private void doDirAction(String remotePath, String dirActionName) throws IOException {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(toPair("filename", remotePath));
        data.add(toPair("oldname", ""));
        data.add(toPair("sortedColumnIndex", "null"));
        data.add(toPair("sortedAscending", "true"));
        data.add(toPair("action", dirActionName));
        postFormData(data, "action/", true);
    }

    @Override
    public void cwd(String remotePath) throws IOException {
        log.info("Changing directory to " + remotePath);
        doDirAction(remotePath, "cwd");
    }

    @Override
    public void upload(File localFile, String remoteFileName, TransferProgressListener iTransferProgressListener) throws IOException, UploadFailedException {
        // Canonicalising resolves relative paths and links before the file is logged and its size
        // is read.
        localFile = localFile.getCanonicalFile();

        log.info("Uploading file {} on {} as {}.", localFile, hostname, remoteFileName);
        HttpPost httppost = new HttpPost(toURI("action/upload", true));
        // The file is sent under remoteFileName rather than its local name, and the listener
        // receives cumulative byte counts as the body is written.
        FileBody bin = new ProgressReportingFileBody(localFile, remoteFileName, iTransferProgressListener);
        // Only checked when assertions are enabled.
        assert bin.getMimeType().equals("application/octet-stream");
        
        MultipartEntity reqEntity = new MultipartEntity();
        // The single file part is named filename0.
        reqEntity.addPart("filename0", bin);
        httppost.setEntity(reqEntity);

        // Transport errors from execute propagate as a plain IOException; only a finished request
        // with a non-200 status becomes HttpUploadFailedException below.
        HttpResponse response = httpclient.execute(httppost);
        logResponse(response);
        
        // toString reads the whole body into memory. The length counts characters, so a
        // 5000-character reply logs its first 2048 characters and a total of 5000.
        String responseString = EntityUtils.toString(response.getEntity());
        final int MAX_VISIBLE = 2048;
        long length = responseString.length();
        if(length > MAX_VISIBLE) {
           responseString = responseString.substring(0, MAX_VISIBLE);
        }
        log.info("First 2KB (out of total {} B) of response: {}", length, responseString);

        EntityUtils.consumeQuietly(response.getEntity());

        try {
            checkResponse(response);
        } catch (IOException e) {
            String msg = "Could not upload file " + localFile.getName();
            UploadFailedException httpUploadFailedException = new HttpUploadFailedException(msg, e);
            log.error(msg + ". Throwing new " + httpUploadFailedException, e);
            throw httpUploadFailedException;
         }
    }

    @Override
    public void close() {
        // Shutting the manager down closes all pooled connections, so any later request through
        // this session fails.
        httpclient.getConnectionManager().shutdown();
    }


    /**
     * Wraps the stream the multipart entity writes into, counting bytes on their way to the
     * connection.
     */
    private static class ProgressReportingFileBody extends FileBody {

        private static final Logger log = LoggerFactory.getLogger(ProgressReportingFileBody.class);

        /**
         * volatile so a thread reading it sees the latest count; only the writing thread updates
         * it.
         */
        private volatile long bytesSent =0;
        private final long startTime = System.currentTimeMillis();
        /**
         * Starting at zero makes the first interval look huge, so only the startTime check holds
         * back the first log line for a second.
         */
        private long lastLoggedTs = 0;
        private long lastLoggedCount = 0;
        private final long fullSize;
        private final TransferProgressListener iTransferProgressListener;
        public ProgressReportingFileBody(File file, String remoteFileName, TransferProgressListener iTransferProgressListener ) {
            super(file, remoteFileName, "application/octet-stream", "utf-8");
            // Read once at construction; percentDone is measured against this size.
            fullSize = FileUtils.sizeOf(file);
            this.iTransferProgressListener = iTransferProgressListener;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            OutputStream decorated = new FilterOutputStream(out) {
                @Override
                public void write(byte[] b) throws IOException {
                    super.write(b);
                    bytesSent += b.length;
                    onNewBytesSent();
                }
                @Override
                public void write(int b) throws IOException {
                    super.write(b);
                    ++bytesSent;
                    onNewBytesSent();
                }
            };
            super.writeTo(decorated);
        }

        /**
         * Runs on the writing thread after each write. The listener hears about every write, while
         * the debug line is limited to one per second.
         */
        private void onNewBytesSent() {
            if(null != iTransferProgressListener) {
               iTransferProgressListener.notifyForTransferProgressUpdate(bytesSent);
            }
            long currentTime = System.currentTimeMillis();
            long timeDiff = currentTime - lastLoggedTs;
            // Times are divided into whole seconds. The average also divides bytes/1024 as longs:
            // after 3,145,728 bytes and 3,000 ms it is 3072 / 3 = 1024 KB/sec, and an interval of
            // 1,500 ms counts as 1 second.
            if (timeDiff >= 1000 && (currentTime - startTime) >= 1000) {
                double bytesDiff = bytesSent - lastLoggedCount;
                double KBperSec = bytesDiff / 1024 / (timeDiff / 1000);
                double KBperSecAvg = bytesSent / 1024 / ((currentTime - startTime) / 1000);
                double percentDone = 100.0 * bytesSent / fullSize;
                log.debug(String.format("%.2f%% done avg %.2f KB/sec (current %.2f KB/sec)", percentDone, KBperSecAvg, KBperSec));
                lastLoggedTs = currentTime;
                lastLoggedCount = bytesSent;
            }
        }
    }
}
