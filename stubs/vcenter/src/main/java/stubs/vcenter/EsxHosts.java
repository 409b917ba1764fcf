/*
 * Stand-in for the ESX hosts' HTTPS endpoints (not real hosts): for each inventory host with a certificate and private
 * key, a loopback HTTPS server at the address of its management NIC (host:port) that serves
 * /cgi-bin/esxcfg-info.cgi?xml (XML made from the host's inventory data) and /cgi-bin/vm-support.cgi?manifests=...
 * (a tar.gz of the files the inventory holds for the host), each only with a vmware_cgi_ticket cookie that the
 * vCenter stand-in issued for that URL.
 * They start with the vCenter stand-in when -Dvcenter.esx.start=true, since the tickets they accept are the ones that
 * the vCenter stand-in of the same process issued.
 */
package stubs.vcenter;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Serves two CGI endpoints for each inventory host over HTTPS, using that host's own certificate
 * and key. Each request must carry a service ticket that the Vcenter of the same process issued
 * for that exact URL, compared after URL-decoding, and other paths under /cgi-bin/ get 404. A host
 * without a certificate, key or NIC gets no server, and close stops every server that was started.
 */
public class EsxHosts implements AutoCloseable {

   private final List<HttpsServer> servers = new ArrayList<>();

   /** Starts the endpoints of the inventory's hosts. */
   public static EsxHosts start() throws IOException, GeneralSecurityException {
      return start(Vcenter.get());
   }

   static EsxHosts start(Vcenter vcenter) throws IOException, GeneralSecurityException {
      EsxHosts hosts = new EsxHosts();
      for (Vcenter.Node node : vcenter.nodesOfType("HostSystem")) {
         JsonNode host = node.json;
         if (!host.has("certificate") || !host.has("privateKey") || host.path("nics").size() == 0) {
            continue;
         }
         String[] address = host.path("nics").get(0).path("ip").asText().split(":");
         HttpsServer server = HttpsServer.create(new InetSocketAddress(address[0],
               address.length > 1 ? Integer.parseInt(address[1]) : 443), 0);
         server.setHttpsConfigurator(new HttpsConfigurator(sslContext(host)));
         server.createContext("/cgi-bin/", ex -> serve(vcenter, host, ex));
         // the server's threads are daemons when a daemon thread starts it, so they don't keep the process alive
         Thread starter = new Thread(server::start);
         starter.setDaemon(true);
         starter.start();
         try {
            starter.join();
         } catch (InterruptedException e) {
            throw new InterruptedIOException("Interrupted while starting " + host.path("name").asText());
         }
         hosts.servers.add(server);
      }
      return hosts;
   }

   private static SSLContext sslContext(JsonNode host) throws GeneralSecurityException, IOException {
      Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(host.get("certificate").asText().getBytes(StandardCharsets.US_ASCII)));
      String keyPem = host.get("privateKey").asText().replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
      PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keyPem)));
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(null, null);
      keyStore.setKeyEntry("host", key, new char[0], new Certificate[] { certificate });
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, new char[0]);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(keys.getKeyManagers(), null, null);
      return ssl;
   }

   private static void serve(Vcenter vcenter, JsonNode host, HttpExchange ex) throws IOException {
      try {
         String url = "https://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath()
               + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
         String cookie = ex.getRequestHeaders().getFirst("Cookie");
         Matcher ticket = Pattern.compile("vmware_cgi_ticket=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
         String ticketUrl = ticket.find() ? vcenter.ticketUrl(ticket.group(1)) : null;
         if (ticketUrl == null || !decode(ticketUrl).equals(decode(url))) {
            send(ex, 401, "text/plain", "No valid service ticket for " + url);
         } else if (ex.getRequestURI().getPath().equals("/cgi-bin/esxcfg-info.cgi")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<host>\n");
            toXml(host, xml, "  ");
            send(ex, 200, "text/xml", xml.append("</host>\n").toString());
         } else if (ex.getRequestURI().getPath().equals("/cgi-bin/vm-support.cgi")) {
            // The manifests query is never read, so the bundle always holds every file the
            // inventory lists for the host, whereas a real ESX host's vm-support collects only the
            // manifests it is asked for.
            send(ex, 200, "application/x-gzip", bundle(host.path("files")));
         } else {
            send(ex, 404, "text/plain", "Not found");
         }
      } finally {
         ex.close();
      }
   }

   private static String decode(String url) {
      return URLDecoder.decode(url, StandardCharsets.UTF_8);
   }

   /** The host's inventory data as XML elements, without its key, certificate and files. */
   private static void toXml(JsonNode json, StringBuilder xml, String indent) {
      for (Iterator<Map.Entry<String, JsonNode>> it = json.fields(); it.hasNext();) {
         Map.Entry<String, JsonNode> field = it.next();
         String name = field.getKey();
         if (name.equals("privateKey") || name.equals("certificate") || name.equals("files")) {
            continue;
         }
         if (field.getValue().isContainerNode()) {
            List<JsonNode> items = new ArrayList<>();
            field.getValue().forEach(items::add);
            xml.append(indent).append('<').append(name).append(">\n");
            if (field.getValue().isObject()) {
               toXml(field.getValue(), xml, indent + "  ");
            } else {
               for (JsonNode item : items) {
                  if (!item.isContainerNode()) {
                     xml.append(indent).append("  <item>").append(escape(item.asText())).append("</item>\n");
                     continue;
                  }
                  xml.append(indent).append("  <item>\n");
                  toXml(item, xml, indent + "    ");
                  xml.append(indent).append("  </item>\n");
               }
            }
            xml.append(indent).append("</").append(name).append(">\n");
         } else {
            xml.append(indent).append('<').append(name).append('>').append(escape(field.getValue().asText()))
                  .append("</").append(name).append(">\n");
         }
      }
   }

   private static String escape(String text) {
      return text.replace("&", "&amp;").replace("<", "&lt;");
   }

   private static byte[] bundle(JsonNode files) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
         tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
         for (Iterator<Map.Entry<String, JsonNode>> it = files.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> file = it.next();
            byte[] content = file.getValue().asText().getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry(file.getKey());
            entry.setSize(content.length);
            tar.putArchiveEntry(entry);
            tar.write(content);
            tar.closeArchiveEntry();
         }
      }
      return bytes.toByteArray();
   }

   private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
      send(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
   }

   private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
      ex.getResponseHeaders().set("Content-Type", contentType);
      ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = ex.getResponseBody()) {
         out.write(body);
      }
   }

   @Override
   public void close() {
      servers.forEach(server -> server.stop(0));
   }
}
