/*
 * HTTP transport that turns manifest and upload-request calls into GET and POST requests. Both go
 * against a base URI built once in the constructor from ph-server.hostname, ph-server.port,
 * ph-server.path and the given scheme. Each request method appends its context path and query
 * parameters to that base, executes through the shared HttpClient, and maps the status code to a
 * result or an exception. A 500 response is first parsed as a JSON ServiceException; any other
 * unexpected status goes to handleGenericProblem, which builds a message from the status line and
 * at most 16 KiB of the body. IOExceptions during execution are wrapped in
 * PhClientConnectionException, and every request is reset in a finally block.
 */
package com.vmware.ph.client.api.impl;

import com.fasterxml.jackson.core.JsonParseException;
import com.vmware.ph.LibVersion;
import com.vmware.ph.client.api.exceptions.InvalidCollectorException;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;
import com.vmware.ph.client.api.exceptions.PhClientException;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.common.json.JsonSerializer;
import com.vmware.ph.model.exceptions.ExceptionType;
import com.vmware.ph.model.exceptions.ServiceException;
import com.vmware.ph.model.upload.UploadDetails;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.annotation.ThreadSafe;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see PhRestClient
 */
@ThreadSafe
public class PhRestClientImpl implements PhRestClient {
   /**
    * Prefix for the warning logged when the response body cannot be read while building a failure
    * message.
    */
   private static final String EXCEPTION_WHILE_GETTING_INITIAL_PROBLEM =
            "Exception while trying to build human readable message for another connection problem. Cause: ";
   /**
    * Fallback message filled with the status code and reason phrase, e.g. "Request failed with
    * 503:Service Unavailable".
    */
   private static final String GENERIC_REQUEST_FAILED_MESSAGE =
            "Request failed with %s:%s";
   private static final String API_V1 = "/api/v1/";
   private static final String UPLOAD_REQUEST_CONTEXT_PATH = API_V1 + "upload_request";
   private static final String MANIFEST_CONTEXT_PATH = API_V1 + "manifest";
   /**
    * Cap on how much of an error body buildExceptionMessage reads, so a large response cannot
    * produce an unbounded message.
    */
   private static final int ERROR_MESSAGE_MAX_SIZE_IN_BYTES = 16 * 1024; // 16 KiB

   private static final Logger log = LoggerFactory.getLogger(PhRestClientImpl.class);

   /**
    * Shared by all requests from this instance and released by close.
    */
   private final HttpClient phServerClient;
   private final String serverBasePath;
   private final String scheme;

   /**
    * Requires a non-null client, a non-empty Properties and a non-empty scheme; a missing or
    * non-numeric ph-server.port makes construction fail in Integer.parseInt.
    */
   public PhRestClientImpl(HttpClient phServerClient, Properties configProps, String scheme) {
      Validate.notNull(phServerClient);
      Validate.isTrue((configProps != null) && !configProps.isEmpty());
      Validate.notEmpty(scheme);

      this.phServerClient = phServerClient;
      this.scheme = scheme;
      this.serverBasePath = buildServerBaseUri(configProps).toString();
   }

   @Override
   public String getManifest(String collectorId, String instanceId)
            throws PhClientConnectionException {
      URIBuilder builder = null;
      try {
         builder = new URIBuilder(serverBasePath + MANIFEST_CONTEXT_PATH);
         builder.setParameter("collectorId", collectorId);
         builder.setParameter("instanceId", instanceId);
         // The library version is sent with each request as the v parameter.
         builder.setParameter("v", Integer.toString(LibVersion.VERSION));
      } catch (URISyntaxException e) {
         throw new Bug(e.getMessage(), e);
      }

      String uri = builder.toString();
      log.debug("Executing request: {}", uri);

      HttpGet request = new HttpGet(uri);
      request.setHeader("accept", "text/plain");
      try {
         HttpResponse response = phServerClient.execute(request);

         StatusLine statusLine = response.getStatusLine();
         final int statusCode = statusLine.getStatusCode();
         log.debug("Status code: {}", statusCode);

         // A 500 whose body is a ServiceException throws here; otherwise handlePhServerException
         // returns and the non-200 check below raises the generic error.
         if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            handlePhServerException(response);
         }

         if (statusCode != HttpStatus.SC_OK) {
            handleGenericProblem(response, statusLine, statusCode);
         }

         if (response.getEntity() == null) {
            throw new Bug("response.getEntity should not be null in case of SC_OK http status");
         }

         // The body is decoded as UTF-8 regardless of any charset declared in the response
         // headers.
         return EntityUtils.toString(response.getEntity(), "UTF-8");
      } catch (IOException e) {
         throw new PhClientConnectionException(e);
      } finally {
         // Resetting the request releases its connection, including when an exception was thrown.
         request.reset();
      }
   }

   /**
    * @see PhRestClient
    */
   @Override
   public UploadDetails sendUploadRequest(String collectorId, String instanceId,
            String uploadId, long fileSize) throws PhClientConnectionException {
      URIBuilder builder = null;
      try {
         builder = new URIBuilder(serverBasePath + UPLOAD_REQUEST_CONTEXT_PATH);
         builder.setParameter("collectorId", collectorId);
         builder.setParameter("uploadId", uploadId);
         builder.setParameter("instanceId", instanceId);
         builder.setParameter("size", Long.toString(fileSize));
         builder.setParameter("v", Integer.toString(LibVersion.VERSION));
      } catch (URISyntaxException e) {
         throw new Bug(e.getMessage(), e);
      }

      String uri = builder.toString();
      log.debug("Executing request: {}", uri);

      HttpPost request = new HttpPost(uri);
      request.setHeader("accept", "application/json");
      try {
         HttpResponse response = phServerClient.execute(request);

         StatusLine statusLine = response.getStatusLine();
         final int statusCode = statusLine.getStatusCode();
         log.debug("Status code: {}", statusCode);

         if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            handlePhServerException(response);
         }

         // An upload request succeeds with 201 Created, not 200.
         if (statusCode != HttpStatus.SC_CREATED) {
            handleGenericProblem(response, statusLine, statusCode);
         }

         JsonSerializer serializer = new JsonSerializer();
         if (response.getEntity() == null) {
            throw new Bug("response.getEntity should not be null in case of SC_CREATED http status");
         }
         // A JSON parse failure here is an IOException and therefore becomes a
         // PhClientConnectionException.
         try (InputStream content = response.getEntity().getContent()) {
            return serializer.readObjectFromStream(content, UploadDetails.class);
         }
      } catch (IOException e) {
         throw new PhClientConnectionException(e);
      } finally {
         request.reset();
      }
   }

   @Override
   public void close() {
      HttpClientUtils.closeQuietly(phServerClient);
   }

   /**
    * Throws only runtime exceptions for recognised service errors, so these pass through the
    * callers' IOException catch unchanged.
    */
   private void handlePhServerException(HttpResponse response) throws IOException {
      HttpEntity entity = response.getEntity();
      // With no body there is nothing to parse; the caller then treats the 500 as a generic
      // problem.
      if (entity == null) {
         // not our message
         return;
      }

      JsonSerializer serializer = new JsonSerializer();
      try (InputStream is = response.getEntity().getContent()) {
         ServiceException exception = serializer.readObjectFromStream(is, ServiceException.class);
         // The InvalidCollector type maps to InvalidCollectorException; every other service error
         // becomes PhClientException carrying the server's message.
         if (exception.getExceptionType() == ExceptionType.InvalidCollector) {
            throw new InvalidCollectorException(exception.getMessage());
         }

         throw new PhClientException(exception.getMessage());
      } catch (JsonParseException jpe) {
         // this means we couldn't deserialize a ServiceException, hence it is
         // not our message anyway
         log.debug("The HTTP response's status is 500, but there's no instance of type " +
                  ServiceException.class.getSimpleName() + " in the body. This means " +
                  "an unknown exception was thrown by the server.");
         // JsonParseException is an IOException subtype, so catching it here keeps an unparsable
         // 500 body from being wrapped as a connection exception; other IOExceptions still
         // propagate to the caller.
         return;
      }
   }

   /**
    * Always throws and never returns normally.
    */
   private void handleGenericProblem(HttpResponse response, StatusLine statusLine,
            final int statusCode) throws PhClientConnectionException {
      String exceptionMessage;
      try {
         exceptionMessage = buildExceptionMessage(response);
      } catch (IOException e) {
         log.warn(EXCEPTION_WHILE_GETTING_INITIAL_PROBLEM + e.getMessage(), e);
         exceptionMessage = String.format(GENERIC_REQUEST_FAILED_MESSAGE,
                  statusCode,
                  statusLine.getReasonPhrase());
      }

      // Proxy authentication required (407) and request timeout (408) become the checked
      // PhClientConnectionException; every other status becomes the runtime PhClientException.
      switch (statusCode) {
      case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
      case HttpStatus.SC_REQUEST_TIMEOUT:
         throw new PhClientConnectionException(exceptionMessage);
      default:
         throw new PhClientException(exceptionMessage);
      }
   }

   private URI buildServerBaseUri(Properties configProps) {
      String hostName = configProps.getProperty("ph-server.hostname");
      int port = Integer.parseInt(configProps.getProperty("ph-server.port"));
      String path = configProps.getProperty("ph-server.path");

      URIBuilder builder = new URIBuilder();
      builder.setHost(hostName);
      builder.setPort(port);
      builder.setPath(path);
      builder.setScheme(scheme);

      try {
         URI uri = builder.build();
         log.trace("Server base URI : {}", uri.toString());
         return uri;
      } catch (URISyntaxException e) {
         throw new Bug(e.getMessage(), e);
      }
   }

   private String buildExceptionMessage(HttpResponse response) throws IOException {
      StatusLine statusLine = response.getStatusLine();
      StringBuilder message = new StringBuilder("Request failed: ");
      message.append(statusLine.getStatusCode()).append(" ").append(statusLine.getReasonPhrase());
      HttpEntity entity = response.getEntity();
      if (entity != null) {
         message.append("; Reason: \n");
         ContentType contentType = ContentType.get(entity);
         // The charset comes from the Content-Type header when one is present; otherwise null is
         // passed on and readFirstBytes falls back to UTF-8.
         Charset charset = contentType == null ? null : contentType.getCharset();
         String encoding = charset == null ? null : charset.name();
         try (InputStream input = entity.getContent()) {
            // just in case there's a huge response,
            // read only the first 16 KiBs
            String errorCause = readFirstBytes(input, ERROR_MESSAGE_MAX_SIZE_IN_BYTES, encoding);
            message.append(errorCause);
         }
      }

      return message.toString();
   }

   /**
    * Allocates a buffer of exactly limit bytes and decodes only the i bytes actually read. For
    * example, with limit 16384 and a 40000-byte body, only the first 16384 bytes are decoded, and
    * a multi-byte character cut at that boundary becomes a replacement character.
    */
   static String readFirstBytes(InputStream input,
      int limit,
      String encoding) throws IOException {

      byte[] buffer = new byte[limit];
      // IOUtils.read keeps reading until the buffer is full or the stream ends, unlike a single
      // InputStream.read call.
      int i = IOUtils.read(input, buffer);

      if (i == -1) {
         return "";
      }
      // Bodies without a declared charset are decoded as UTF-8.
      if(encoding == null) {
         encoding = "UTF-8";
      }
      return new String(buffer, 0, i, encoding);
   }
}
