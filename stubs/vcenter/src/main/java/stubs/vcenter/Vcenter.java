/*
 * Stand-in for a vCenter server (not the real one): a plain in-memory vCenter whose inventory is read from the JSON
 * file that the system property vcenter.inventory names (sample: stubs/vcenter/inventory.json). Its managed objects
 * answer the calls of the client stubs from that inventory.
 */
package stubs.vcenter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Vcenter {

   public static final String INVENTORY_PROPERTY = "vcenter.inventory";

   private static Vcenter loaded;
   private static String loadedFrom;
   private static EsxHosts startedEsxHosts;

   private final URI url;
   private final String thumbprint;
   private final X509Certificate certificate;
   private final AboutInfo about;
   private final JsonNode inventory;
   private final Map<String, String> users = new LinkedHashMap<>();
   /** The inventory objects by id. */
   private final Map<String, Node> nodes = new LinkedHashMap<>();
   private final AtomicInteger ids = new AtomicInteger();
   private final ManagedObjectReference rootFolder;
   /** The service tickets issued: ticket id to the URL it is for. */
   private final Map<String, String> tickets = new java.util.concurrent.ConcurrentHashMap<>();

   /** One inventory object: its reference and properties (property path to value or reference). */
   public static class Node {
      public final ManagedObjectReference ref;
      public final Map<String, Object> properties = new LinkedHashMap<>();
      /** The object as the inventory describes it. */
      public JsonNode json;

      Node(String type, String id) {
         this.ref = new ManagedObjectReference(type, id);
      }
   }

   /** The vCenter of the inventory file that the system property names, read again when the property changes. */
   public static synchronized Vcenter get() {
      String path = System.getProperty(INVENTORY_PROPERTY);
      if (path == null) {
         throw new IllegalStateException("Set -D" + INVENTORY_PROPERTY + " to the vCenter inventory JSON file.");
      }
      if (!path.equals(loadedFrom)) {
         try {
            loaded = new Vcenter(new ObjectMapper().readTree(new File(path)));
            if (Boolean.getBoolean("vcenter.esx.start")) {
               startedEsxHosts = EsxHosts.start(loaded);
            }
         } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("Cannot read the vCenter inventory " + path, e);
         }
         loadedFrom = path;
      }
      return loaded;
   }

   /** Stops the ESX endpoints that started with the inventory; the next call reads the inventory again. */
   public static synchronized void stopStartedEsxHosts() {
      if (startedEsxHosts != null) {
         startedEsxHosts.close();
         startedEsxHosts = null;
         loadedFrom = null;
      }
   }

   Vcenter(JsonNode inventory) {
      this.inventory = inventory;
      url = URI.create(inventory.path("url").asText());
      thumbprint = inventory.path("thumbprint").asText(null);
      certificate = inventory.has("certificate") ? parseCertificate(inventory.get("certificate").asText()) : null;
      about = new ObjectMapper().convertValue(inventory.path("about"), AboutInfo.class);
      for (JsonNode user : inventory.path("users")) {
         users.put(user.path("name").asText(), user.path("password").asText());
      }
      rootFolder = add("Folder", "group-d1", "Datacenters").ref;
      List<ManagedObjectReference> datacenters = new ArrayList<>();
      for (JsonNode dcJson : inventory.path("datacenters")) {
         Node dc = add("Datacenter", "datacenter-" + ids.incrementAndGet(), dcJson.path("name").asText());
         if (dcJson.has("folder")) {
            // a datacenter in a folder of its own under the root folder
            Node folder = add("Folder", "group-d" + ids.incrementAndGet(), dcJson.get("folder").asText());
            folder.properties.put("childEntity", new ManagedObjectReference[] { dc.ref });
            datacenters.add(folder.ref);
         } else {
            datacenters.add(dc.ref);
         }
         dc.properties.put("vmFolder", addFolder(dcJson.path("vmFolder")).ref);
         List<ManagedObjectReference> hosts = new ArrayList<>();
         for (JsonNode hostJson : dcJson.path("hosts")) {
            Node host = add("HostSystem", "host-" + ids.incrementAndGet(), hostJson.path("name").asText());
            flatten("", hostJson, host.properties);
            host.json = hostJson;
            hosts.add(host.ref);
         }
         Node hostFolder = add("Folder", "group-h" + ids.incrementAndGet(), "host");
         hostFolder.properties.put("childEntity", hosts.toArray(new ManagedObjectReference[0]));
         dc.properties.put("hostFolder", hostFolder.ref);
      }
      nodes.get(rootFolder.getValue()).properties.put("childEntity", datacenters.toArray(new ManagedObjectReference[0]));
   }

   private Node add(String type, String id, String name) {
      Node node = new Node(type, id);
      node.properties.put("name", name);
      nodes.put(id, node);
      return node;
   }

   /** A VM folder with its VMs and sub-folders. */
   private Node addFolder(JsonNode folderJson) {
      Node folder = add("Folder", "group-v" + ids.incrementAndGet(), folderJson.path("name").asText("vm"));
      List<ManagedObjectReference> children = new ArrayList<>();
      for (JsonNode vmJson : folderJson.path("vms")) {
         Node vm = add("VirtualMachine", "vm-" + ids.incrementAndGet(), vmJson.path("name").asText());
         flatten("", vmJson, vm.properties);
         children.add(vm.ref);
      }
      for (JsonNode subFolder : folderJson.path("folders")) {
         children.add(addFolder(subFolder).ref);
      }
      folder.properties.put("childEntity", children.toArray(new ManagedObjectReference[0]));
      return folder;
   }

   /** Stores the JSON fields as property paths, e.g. {"config":{"instanceUuid":"x"}} as config.instanceUuid. */
   private static void flatten(String prefix, JsonNode json, Map<String, Object> properties) {
      for (Iterator<Map.Entry<String, JsonNode>> it = json.fields(); it.hasNext();) {
         Map.Entry<String, JsonNode> field = it.next();
         if (field.getValue().isObject()) {
            flatten(prefix + field.getKey() + ".", field.getValue(), properties);
         } else if (!field.getValue().isArray()) {
            properties.put(prefix + field.getKey(), field.getValue().isNumber() ? field.getValue().numberValue()
                  : field.getValue().isBoolean() ? field.getValue().asBoolean() : field.getValue().asText());
         }
      }
   }

   private static X509Certificate parseCertificate(String pem) {
      try {
         return (X509Certificate) CertificateFactory.getInstance("X.509")
               .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
      } catch (CertificateException e) {
         throw new IllegalArgumentException("Bad certificate in the inventory", e);
      }
   }

   public URI getUrl() {
      return url;
   }

   public String getThumbprint() {
      return thumbprint;
   }

   public X509Certificate getCertificate() {
      return certificate;
   }

   public AboutInfo getAbout() {
      return new ObjectMapper().convertValue(about, AboutInfo.class);
   }

   /** The inventory's list of the name, such as extensions or licenses, as objects of the type. */
   public <T> T[] list(String name, Class<T[]> type) {
      return new ObjectMapper().convertValue(inventory.path(name), type);
   }

   public ManagedObjectReference getRootFolder() {
      return rootFolder;
   }

   /** @return whether the user has that password */
   public boolean checkPassword(String user, String password) {
      return password != null && password.equals(users.get(user));
   }

   public Node node(ManagedObjectReference ref) {
      Node node = ref == null ? null : nodes.get(ref.getValue());
      return node != null && node.ref.getType().equals(ref.getType()) ? node : null;
   }

   public List<Node> nodesOfType(String type) {
      List<Node> result = new ArrayList<>();
      for (Node node : nodes.values()) {
         if (node.ref.getType().equals(type)) {
            result.add(node);
         }
      }
      return result;
   }

   /** The objects that the property holds, as references. */
   public List<ManagedObjectReference> children(Node node, String property) {
      Object value = node.properties.get(property);
      List<ManagedObjectReference> result = new ArrayList<>();
      if (value instanceof ManagedObjectReference) {
         result.add((ManagedObjectReference) value);
      } else if (value instanceof ManagedObjectReference[]) {
         result.addAll(List.of((ManagedObjectReference[]) value));
      }
      return result;
   }

   public String issueTicket(String url) {
      String id = java.util.UUID.randomUUID().toString();
      tickets.put(id, url);
      return id;
   }

   /** @return the URL that the ticket was issued for, or null for an unknown ticket */
   public String ticketUrl(String id) {
      return id == null ? null : tickets.get(id);
   }

   public String newId(String prefix) {
      return prefix + ids.incrementAndGet();
   }

   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref, Client client) {
      return type.cast(ManagedObjects.create(type, ref, client));
   }
}
