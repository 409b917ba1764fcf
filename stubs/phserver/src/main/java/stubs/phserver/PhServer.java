/*
 * Stand-in for the PH server, for runs and tests on this machine (it is not the real server). It serves
 * each collector's manifest from <data>/manifests/<collectorId>, answers upload requests with upload details
 * that name itself as a JScape 8 REST upload server, and stores what is uploaded to it under <data>/uploads/:
 * by the JScape 8 REST calls (login, folders, chunks at their offset) and by the JScape 7 web actions
 * (login, mkdir, cwd, upload), these over https when an https port is given.
 * Start: java -jar stubs/phserver/target/phserver.jar <port> <data folder> [chunk size in bytes] [https port]
 */
package stubs.phserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class PhServer {

   private final HttpServer server;
   private final File dataFolder;
   private final long chunkSize;
   private final AtomicInteger uploadCount = new AtomicInteger();
   /** Upload server users that upload requests issued: user name to password. */
   private final Map<String, String> uploadUsers = new ConcurrentHashMap<>();
   private final Map<String, String> sessions = new ConcurrentHashMap<>();
   /** The current folder of each JScape 7 web session. */
   private final Map<String, File> webFolders = new ConcurrentHashMap<>();
   private HttpsServer httpsServer;

   public PhServer(int port, File dataFolder, long chunkSize) throws IOException {
      this.dataFolder = dataFolder;
      this.chunkSize = chunkSize;
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", this::handle);
   }

   public static void main(String[] args) throws IOException {
      if (args.length < 2) {
         System.err.println("Usage: java -jar phserver.jar <port> <data folder> [chunk size in bytes] [https port]");
         System.exit(2);
      }
      PhServer server = new PhServer(Integer.parseInt(args[0]), new File(args[1]),
            args.length > 2 ? Long.parseLong(args[2]) : 1024 * 1024);
      server.start();
      System.out.println("PH server stand-in listening on 127.0.0.1:" + server.getPort());
      if (args.length > 3) {
         server.startHttps(Integer.parseInt(args[3]));
         System.out.println("and with https on 127.0.0.1:" + server.getHttpsPort() + ", key in "
               + server.getHttpsKeyStore() + " (password " + KEY_STORE_PASSWORD + ")");
      }
   }

   public static final String KEY_STORE_PASSWORD = "phserver";

   /**
    * Serves the same calls over https too, with a self-signed certificate for 127.0.0.1 and localhost that keytool
    * makes in {@link #getHttpsKeyStore()}.
    */
   public void startHttps(int port) throws IOException {
      File keyStoreFile = getHttpsKeyStore();
      try {
         if (!keyStoreFile.exists()) {
            dataFolder.mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                  "-keystore", keyStoreFile.getPath(), "-storepass", KEY_STORE_PASSWORD, "-keypass",
                  KEY_STORE_PASSWORD, "-alias", "phserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                  "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
            if (keytool.waitFor() != 0) {
               throw new IOException("keytool failed to make " + keyStoreFile);
            }
         }
         KeyStore keyStore = KeyStore.getInstance("PKCS12");
         try (InputStream in = Files.newInputStream(keyStoreFile.toPath())) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
         }
         KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keys.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(keys.getKeyManagers(), null, null);
         httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
         httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
         httpsServer.createContext("/", this::handle);
         httpsServer.start();
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException("Cannot serve https", e);
      }
   }

   public File getHttpsKeyStore() {
      return new File(dataFolder, "phserver.p12");
   }

   public int getHttpsPort() {
      return httpsServer.getAddress().getPort();
   }

   public void start() {
      server.start();
   }

   public void stop() {
      server.stop(0);
      if (httpsServer != null) {
         httpsServer.stop(0);
      }
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   private void handle(HttpExchange ex) throws IOException {
      try {
         String path = ex.getRequestURI().getPath();
         Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
         String method = ex.getRequestMethod();
         if (path.endsWith("/api/v1/manifest") && "GET".equals(method)) {
            manifest(ex, query.get("collectorId"));
         } else if (path.endsWith("/api/v1/upload_request") && "POST".equals(method)) {
            uploadRequest(ex, query);
         } else if (path.equals("/rest/login")) {
            login(ex);
         } else if (path.equals("/rest/logout")) {
            sessions.remove(sessionOf(ex) == null ? "" : sessionOf(ex));
            send(ex, 200, "text/plain", "");
         } else if (path.equals("/rest/files/directories") && "PUT".equals(method)) {
            if (requireSession(ex)) {
               storageFile(query.get("path")).mkdirs();
               send(ex, 200, "text/plain", "");
            }
         } else if (path.equals("/rest/files") && "PUT".equals(method)) {
            if (requireSession(ex)) {
               storeChunk(ex, query.get("directory"), Long.parseLong(query.get("offset")));
            }
         } else if (path.equals("/action/login")) {
            webLogin(ex, query);
         } else if (path.equals("/action/") && "POST".equals(method)) {
            if (requireSession(ex)) {
               webFolderAction(ex, parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
         } else if (path.equals("/action/upload") && "POST".equals(method)) {
            if (requireSession(ex)) {
               File folder = webFolders.get(sessionOf(ex));
               store(ex, folder == null ? storageFile("/") : folder, 0);
            }
         } else {
            send(ex, 404, "text/plain", "Not found: " + method + " " + path);
         }
      } catch (RuntimeException e) {
         send(ex, 400, "text/plain", String.valueOf(e));
      } finally {
         ex.close();
      }
   }

   private void manifest(HttpExchange ex, String collectorId) throws IOException {
      File manifest = collectorId == null || collectorId.contains("/") || collectorId.contains("..")
            ? null : new File(dataFolder, "manifests/" + collectorId);
      if (manifest == null || !manifest.isFile()) {
         send(ex, 500, "application/json", "{\"exceptionType\":\"InvalidCollector\",\"message\":\"Unknown collector "
               + json(String.valueOf(collectorId)) + "\"}");
         return;
      }
      send(ex, 200, "text/plain", new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
   }

   /** Issues a user of the upload server for this upload and names this server as the upload server. */
   private void uploadRequest(HttpExchange ex, Map<String, String> query) throws IOException {
      String collectorId = query.get("collectorId");
      if (collectorId == null || !new File(dataFolder, "manifests/" + collectorId).isFile()) {
         send(ex, 500, "application/json", "{\"exceptionType\":\"InvalidCollector\",\"message\":\"Unknown collector "
               + json(String.valueOf(collectorId)) + "\"}");
         return;
      }
      String user = "upload" + uploadCount.incrementAndGet();
      String password = UUID.randomUUID().toString();
      uploadUsers.put(user, password);
      String instanceId = query.get("instanceId");
      String deploymentId = collectorId + (instanceId == null || instanceId.isEmpty() ? "" : "_" + instanceId);
      String host = ex.getRequestHeaders().getFirst("Host");
      host = host == null ? "127.0.0.1" : host.replaceFirst(":\\d+$", "");
      send(ex, 201, "application/json", "{\"deploymentId\":\"" + json(deploymentId) + "\",\"uploadServer\":{"
            + "\"algorithm\":\"JSCAPE_REST_v8\",\"credentials\":\"" + user + "@ph:" + password + "\","
            + "\"urlProtocol\":\"http\",\"urlHost\":\"" + json(host) + "\",\"urlPort\":" + getPort() + ","
            + "\"chunkSize\":" + chunkSize + "}}");
   }

   private void login(HttpExchange ex) throws IOException {
      String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
      startSession(ex, jsonField(body, "username"), jsonField(body, "password"));
   }

   /** JScape 7 web login: the credentials come as query parameters. */
   private void webLogin(HttpExchange ex, Map<String, String> query) throws IOException {
      startSession(ex, query.get("username"), query.get("password"));
   }

   /** mkdir makes a folder, cwd makes it the folder that the next uploads of the session go to. */
   private void webFolderAction(HttpExchange ex, Map<String, String> form) throws IOException {
      File folder = storageFile(form.get("filename"));
      if ("mkdir".equals(form.get("action"))) {
         folder.mkdirs();
      } else if ("cwd".equals(form.get("action")) && folder.isDirectory()) {
         webFolders.put(sessionOf(ex), folder);
      } else {
         send(ex, 404, "text/plain", "Cannot " + form.get("action") + " " + form.get("filename"));
         return;
      }
      send(ex, 200, "text/html", "<html>OK</html>");
   }

   private void startSession(HttpExchange ex, String user, String password) throws IOException {
      if (user == null || password == null || !password.equals(uploadUsers.get(user))) {
         send(ex, 401, "text/plain", "Invalid login");
         return;
      }
      String session = UUID.randomUUID().toString().replace("-", "");
      sessions.put(session, user);
      ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly");
      send(ex, 200, "application/json", "{}");
   }

   private String sessionOf(HttpExchange ex) {
      String cookie = ex.getRequestHeaders().getFirst("Cookie");
      Matcher m = cookie == null ? null : Pattern.compile("JSESSIONID=([^;,\\s]+)").matcher(cookie);
      return m != null && m.find() ? m.group(1) : null;
   }

   private boolean requireSession(HttpExchange ex) throws IOException {
      String session = sessionOf(ex);
      if (session == null || !sessions.containsKey(session)) {
         send(ex, 401, "text/plain", "Not logged in");
         return false;
      }
      return true;
   }

   private void storeChunk(HttpExchange ex, String directory, long offset) throws IOException {
      store(ex, storageFile(directory), offset);
   }

   /** Writes the first multipart part of the request at the offset in the file of its name in the folder. */
   private void store(HttpExchange ex, File folder, long offset) throws IOException {
      String contentType = ex.getRequestHeaders().getFirst("Content-Type");
      Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
      if (!bm.find()) {
         send(ex, 400, "text/plain", "Not multipart");
         return;
      }
      byte[] body = readAll(ex.getRequestBody());
      byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
      int partStart = indexOf(body, delimiter, 0);
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
      int partEnd = indexOf(body, ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
      if (partStart < 0 || headersEnd < 0 || partEnd < 0) {
         send(ex, 400, "text/plain", "Malformed multipart body");
         return;
      }
      String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
      Matcher fm = Pattern.compile("filename=\"([^\"]+)\"").matcher(headers);
      if (!fm.find()) {
         send(ex, 400, "text/plain", "No file name");
         return;
      }
      File target = new File(folder, fm.group(1));
      target.getParentFile().mkdirs();
      try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
         file.seek(offset);
         file.write(body, headersEnd + 4, partEnd - headersEnd - 4);
      }
      send(ex, 200, "application/json", "{}");
   }

   private File storageFile(String remotePath) {
      String relative = remotePath == null ? "" : remotePath.replaceFirst("^/+", "");
      if (relative.contains("..")) {
         throw new IllegalArgumentException("Bad path " + remotePath);
      }
      return new File(new File(dataFolder, "uploads"), relative);
   }

   private static int indexOf(byte[] data, byte[] pattern, int from) {
      if (from < 0) {
         return -1;
      }
      outer: for (int i = from; i <= data.length - pattern.length; i++) {
         for (int j = 0; j < pattern.length; j++) {
            if (data[i + j] != pattern[j]) {
               continue outer;
            }
         }
         return i;
      }
      return -1;
   }

   private static String jsonField(String json, String name) {
      Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
      return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
   }

   private static String json(String value) {
      return value.replace("\\", "\\\\").replace("\"", "\\\"");
   }

   private static Map<String, String> parseQuery(String rawQuery) {
      Map<String, String> result = new HashMap<>();
      if (rawQuery != null) {
         for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            result.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
         }
      }
      return result;
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toByteArray();
   }

   private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
      ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = ex.getResponseBody()) {
         out.write(bytes);
      }
   }
}
