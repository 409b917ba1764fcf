/*
 * Stand-in for vCloud Director (not the real one), for runs and tests on this machine: the REST calls that the
 * reporter makes (POST /api/sessions with the user@org:password of the data file, answered with an
 * x-vcloud-authorization token; GET /api/query?type=cell&format=records with that token, answered with the cells of
 * the data file) and, for each cell whose data gives a "jmx" section, a JMX connector on the cell's address and the
 * JMX port of the data file, exposing that section's MBeans and attribute values.
 * Start: java -jar stubs/vcd/target/vcd.jar <port> <data file>
 */
package stubs.vcd;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnection;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.management.remote.rmi.RMIJRMPServerImpl;
import javax.security.auth.Subject;

public class VcdServer {

   private final HttpServer server;
   private final JsonNode data;
   private final Set<String> tokens = ConcurrentHashMap.newKeySet();
   private final List<JMXConnectorServer> jmxServers = new ArrayList<>();
   private final List<Registry> registries = new ArrayList<>();

   public VcdServer(int port, File dataFile) throws IOException {
      data = new ObjectMapper().readTree(dataFile);
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/api/", this::handle);
   }

   public static void main(String[] args) throws Exception {
      if (args.length < 2) {
         System.err.println("Usage: java -jar vcd.jar <port> <data file>");
         System.exit(2);
      }
      VcdServer server = new VcdServer(Integer.parseInt(args[0]), new File(args[1]));
      server.start();
      System.out.println("vCloud Director stand-in listening on 127.0.0.1:" + server.getPort());
   }

   public void start() throws IOException {
      server.start();
      int jmxPort = data.path("jmxPort").asInt();
      for (JsonNode cell : data.path("cells")) {
         if (cell.has("jmx")) {
            startJmx(cell.path("primaryIp").asText(), jmxPort, cell.path("jmx"));
         }
      }
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   public void stop() throws IOException {
      server.stop(0);
      for (JMXConnectorServer jmx : jmxServers) {
         jmx.stop();
      }
      for (Registry registry : registries) {
         UnicastRemoteObject.unexportObject(registry, true);
      }
   }

   private void handle(HttpExchange ex) throws IOException {
      try {
         String path = ex.getRequestURI().getPath();
         if (path.equals("/api/sessions") && "POST".equals(ex.getRequestMethod())) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString((data.path("user").asText() + ":"
                  + data.path("password").asText()).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(auth)) {
               send(ex, 401, "Unauthorized");
               return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            ex.getResponseHeaders().add("x-vcloud-authorization", token);
            send(ex, 200, "<Session user=\"" + xml(data.path("user").asText()) + "\"/>");
         } else if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("x-vcloud-authorization")))) {
            send(ex, 401, "Unauthorized");
         } else if (path.equals("/api/query") && String.valueOf(ex.getRequestURI().getQuery()).contains("type=cell")) {
            StringBuilder records = new StringBuilder("<QueryResultRecords total=\"" + data.path("cells").size() + "\">");
            for (JsonNode cell : data.path("cells")) {
               records.append("<CellRecord name=\"").append(xml(cell.path("name").asText()))
                     .append("\" primaryIp=\"").append(xml(cell.path("primaryIp").asText()))
                     .append("\" version=\"").append(xml(cell.path("version").asText()))
                     .append("\" isActive=\"").append(cell.path("isActive").asBoolean(true)).append("\"/>");
            }
            send(ex, 200, records.append("</QueryResultRecords>").toString());
         } else {
            send(ex, 404, "Not found");
         }
      } finally {
         ex.close();
      }
   }

   /** A JMX connector bound to the cell's address, with the cell's MBeans in an MBean server of its own. */
   private void startJmx(String address, int port, JsonNode mbeans) throws IOException {
      // The connector's stubs name the host that clients call back, which the process-wide property gives.
      System.setProperty("java.rmi.server.hostname", address);
      InetAddress bindAddress = InetAddress.getByName(address);
      RMIServerSocketFactory sockets = p -> new ServerSocket(p, 50, bindAddress);
      registries.add(LocateRegistry.createRegistry(port, null, sockets));
      MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
      try {
         for (Iterator<Map.Entry<String, JsonNode>> it = mbeans.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> mbean = it.next();
            mbeanServer.registerMBean(new DataMBean(mbean.getValue()), new ObjectName(mbean.getKey()));
         }
      } catch (Exception e) {
         throw new IOException("Bad MBean in the data file", e);
      }
      Map<String, Object> environment = new HashMap<>();
      environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, sockets);
      RMIJRMPServerImpl rmiServer = new RMIJRMPServerImpl(port, null, sockets, environment) {
         @Override
         protected RMIConnection makeClient(String connectionId, Subject subject) throws IOException {
            // a client's connection object is exported when it connects: it must name this cell's address
            synchronized (VcdServer.class) {
               System.setProperty("java.rmi.server.hostname", address);
               return super.makeClient(connectionId, subject);
            }
         }
      };
      JMXConnectorServer jmx = new RMIConnectorServer(new JMXServiceURL(
            "service:jmx:rmi://" + address + ":" + port + "/jndi/rmi://" + address + ":" + port + "/jmxrmi"),
            environment, rmiServer, mbeanServer);
      jmx.start();
      jmxServers.add(jmx);
   }

   /** An MBean whose read-only attributes are the fields of a JSON object. */
   static class DataMBean implements DynamicMBean {
      private final JsonNode attributes;

      DataMBean(JsonNode attributes) {
         this.attributes = attributes;
      }

      @Override
      public Object getAttribute(String name) throws AttributeNotFoundException {
         JsonNode value = attributes.get(name);
         if (value == null) {
            throw new AttributeNotFoundException(name);
         }
         return value.isNumber() ? (Object) value.asLong() : value.isBoolean() ? (Object) value.asBoolean() : value.asText();
      }

      @Override
      public void setAttribute(Attribute attribute) {
         throw new UnsupportedOperationException("Read-only");
      }

      @Override
      public AttributeList getAttributes(String[] names) {
         AttributeList list = new AttributeList();
         for (String name : names) {
            try {
               list.add(new Attribute(name, getAttribute(name)));
            } catch (AttributeNotFoundException e) {
               // left out, as JMX does for unknown attributes
            }
         }
         return list;
      }

      @Override
      public AttributeList setAttributes(AttributeList list) {
         return new AttributeList();
      }

      @Override
      public Object invoke(String action, Object[] params, String[] signature) {
         throw new UnsupportedOperationException(action);
      }

      @Override
      public MBeanInfo getMBeanInfo() {
         List<MBeanAttributeInfo> infos = new ArrayList<>();
         for (Iterator<Map.Entry<String, JsonNode>> it = attributes.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> attribute = it.next();
            String type = attribute.getValue().isNumber() ? "java.lang.Long"
                  : attribute.getValue().isBoolean() ? "java.lang.Boolean" : "java.lang.String";
            infos.add(new MBeanAttributeInfo(attribute.getKey(), type, attribute.getKey(), true, false, false));
         }
         return new MBeanInfo(getClass().getName(), "Cell data", infos.toArray(new MBeanAttributeInfo[0]), null, null, null);
      }
   }

   private static String xml(String text) {
      return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
   }

   private static void send(HttpExchange ex, int status, String body) throws IOException {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // Every answer, errors included, gets this one generic media type. vCloud Director instead
      // sends a specific type that carries the API version, such as one for a session or one for
      // query records.
      ex.getResponseHeaders().set("Content-Type", "application/vnd.vmware.vcloud+xml");
      ex.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = ex.getResponseBody()) {
         out.write(bytes);
      }
   }
}
