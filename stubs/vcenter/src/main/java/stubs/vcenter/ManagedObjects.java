/*
 * Stand-in for a vCenter server (not the real one): the managed objects behind the client stubs, each answering from
 * the in-memory inventory of Vcenter.
 */
package stubs.vcenter;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.LicenseAssignmentManager;
import com.vmware.vim.binding.vim.LicenseManager;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.host.ConfigInfo;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.IpConfig;
import com.vmware.vim.binding.vim.host.NetCapabilities;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.Summary;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the server-side object for a managed object type and answers each call from the Vcenter
 * inventory. Container views and property filters are kept in one static map shared by all
 * clients, keyed by generated id, and leave it only through destroyView or destroy. Any type that
 * create does not list throws NotImplemented instead of being served.
 */
final class ManagedObjects {

   /** Container views and filters that the clients created, by id. */
   private static final Map<String, Object> created = new ConcurrentHashMap<>();

   static ManagedObject create(Class<?> type, ManagedObjectReference ref, Client client) {
      if (type == SessionManager.class) {
         return new SessionManagerImpl(ref, client);
      } else if (type == ServiceInstance.class) {
         return new ServiceInstanceImpl(ref, client);
      } else if (type == ViewManager.class) {
         return new ViewManagerImpl(ref, client);
      } else if (type == ContainerView.class) {
         return new ContainerViewImpl(ref, client);
      } else if (type == PropertyCollector.class) {
         return new PropertyCollectorImpl(ref, client);
      } else if (type == PropertyCollector.Filter.class) {
         return new FilterImpl(ref, client);
      } else if (type == ExtensionManager.class) {
         return new ExtensionManagerImpl(ref, client);
      } else if (type == LicenseAssignmentManager.class) {
         return new LicenseAssignmentManagerImpl(ref, client);
      } else if (type == HostSystem.class) {
         return new HostSystemImpl(ref, client);
      } else if (type == VirtualNicManager.class) {
         return new VirtualNicManagerImpl(ref, client);
      } else if (type == NetworkSystem.class) {
         return new NetworkSystemImpl(ref, client);
      }
      throw new NotImplemented("No stub for " + type.getName());
   }

   abstract static class Base implements ManagedObject, Stub {
      final ManagedObjectReference ref;
      final Client client;
      RequestContext requestContext;

      Base(ManagedObjectReference ref, Client client) {
         this.ref = ref;
         this.client = client;
      }

      @Override
      public ManagedObjectReference _getRef() {
         return ref;
      }

      @Override
      public void _setRequestContext(RequestContext context) {
         this.requestContext = context;
      }

      /** The vCenter, for a call that needs a logged-in session. */
      Vcenter loggedIn() {
         Vcenter vcenter = client.connect();
         if (client.getSession() == null) {
            throw new NoPermission(ref, "System.View");
         }
         return vcenter;
      }
   }

   static class SessionManagerImpl extends Base implements SessionManager {
      SessionManagerImpl(ManagedObjectReference ref, Client client) {
         super(ref, client);
      }

      @Override
      public UserSession login(String userName, String password, String locale) throws InvalidLogin, InvalidLocale {
         Vcenter vcenter = client.connect();
         checkLocale(locale);
         if (!vcenter.checkPassword(userName, password)) {
            throw new InvalidLogin("Cannot complete login due to an incorrect user name or password.");
         }
         UserSession session = new UserSession(UUID.randomUUID().toString());
         client.setSession(session);
         return session;
      }

      /** Accepts a request signed with an unexpired token and its holder-of-key private key. */
      @Override
      public UserSession loginByToken(String locale) throws InvalidLogin, InvalidLocale {
         client.connect();
         checkLocale(locale);
         // Only checks that the token and private key are present and that the token has not
         // expired. Neither the token's signature nor the request's holder-of-key signature is
         // verified, whereas vCenter verifies both.
         if (requestContext == null || requestContext.getSignInfo() == null
               || requestContext.getSignInfo().getToken() == null || requestContext.getSignInfo().getPrivateKey() == null
               || !requestContext.getSignInfo().getToken().getExpirationTime().after(new Date())) {
            throw new InvalidLogin("The request is not signed with a valid token.");
         }
         UserSession session = new UserSession(UUID.randomUUID().toString());
         client.setSession(session);
         return session;
      }

      private static void checkLocale(String locale) throws InvalidLocale {
         if (locale != null && !locale.matches("[a-z]{2}(_[A-Z]{2})?")) {
            throw new InvalidLocale("Unknown locale " + locale);
         }
      }

      @Override
      public void logout() {
         loggedIn();
         client.setSession(null);
      }

      @Override
      public GenericServiceTicket acquireGenericServiceTicket(HttpServiceRequestSpec spec) {
         return new GenericServiceTicket(loggedIn().issueTicket(spec.getUrl()));
      }
   }

   /** The inventory host that the reference, or the reference of one of its managers (host-N/...), names. */
   static JsonNode host(Vcenter vcenter, ManagedObjectReference ref) {
      Vcenter.Node node = vcenter.node(new ManagedObjectReference("HostSystem", ref.getValue().split("/")[0]));
      if (node == null) {
         throw new NotImplemented("No host " + ref);
      }
      return node.json;
   }

   static VirtualNic[] nics(JsonNode nicsJson) {
      List<VirtualNic> nics = new ArrayList<>();
      for (JsonNode nicJson : nicsJson) {
         VirtualNic nic = new VirtualNic();
         nic.setKey(nicJson.path("key").asText());
         VirtualNic.Specification spec = new VirtualNic.Specification();
         IpConfig ip = new IpConfig();
         ip.setIpAddress(nicJson.path("ip").asText());
         spec.setIp(ip);
         nic.setSpec(spec);
         nics.add(nic);
      }
      return nics.toArray(new VirtualNic[0]);
   }

   static class HostSystemImpl extends Base implements HostSystem {
      HostSystemImpl(ManagedObjectReference ref, Client client) {
         super(ref, client);
      }

      @Override
      public String getName() {
         return host(loggedIn(), ref).path("name").asText();
      }

      @Override
      public ConfigInfo getConfig() {
         JsonNode host = host(loggedIn(), ref);
         // Only the certificate, product version and console NICs are filled in, and the other
         // ConfigInfo fields stay unset.
         ConfigInfo config = new ConfigInfo();
         config.setCertificate(host.has("certificate") ? host.get("certificate").asText().getBytes(StandardCharsets.US_ASCII) : null);
         AboutInfo product = new AboutInfo();
         product.setVersion(host.path("config").path("product").path("version").asText(null));
         config.setProduct(product);
         NetworkInfo network = new NetworkInfo();
         network.setConsoleVnic(nics(host.path("consoleNics")));
         config.setNetwork(network);
         return config;
      }

      @Override
      public ConfigManager getConfigManager() {
         loggedIn();
         // Only the virtual NIC manager and network system references are set, and the host's
         // other managers stay unset.
         ConfigManager managers = new ConfigManager();
         managers.setVirtualNicManager(new ManagedObjectReference("HostVirtualNicManager", ref.getValue() + "/virtualNicManager"));
         managers.setNetworkSystem(new ManagedObjectReference("HostNetworkSystem", ref.getValue() + "/networkSystem"));
         return managers;
      }

      @Override
      public void getSummary(Future<Summary> result) {
         try {
            result.set(getSummary());
         } catch (RuntimeException e) {
            result.setException(e);
         }
      }

      @Override
      public Summary getSummary() {
         JsonNode host = host(loggedIn(), ref);
         // Only the SSL thumbprint and hardware UUID are filled in, and every other field of a
         // host summary stays unset.
         Summary summary = new Summary();
         Summary.ConfigSummary config = new Summary.ConfigSummary();
         config.setSslThumbprint(host.path("summary").path("config").path("sslThumbprint").asText(null));
         summary.setConfig(config);
         summary.hardware = new Summary.HardwareSummary();
         summary.hardware.uuid = host.path("summary").path("hardware").path("uuid").asText(null);
         return summary;
      }
   }

   static class ExtensionManagerImpl extends Base implements ExtensionManager {
      ExtensionManagerImpl(ManagedObjectReference ref, Client client) {
         super(ref, client);
      }

      @Override
      public Extension[] getExtensionList() {
         Extension[] extensions = loggedIn().list("extensions", Extension[].class);
         return extensions == null ? new Extension[0] : extensions;
      }
   }

   static class LicenseAssignmentManagerImpl extends Base implements LicenseAssignmentManager {
      LicenseAssignmentManagerImpl(ManagedObjectReference ref, Client client) {
         super(ref, client);
      }

      @Override
      public LicenseAssignment[] queryAssignedLicenses(String entityId) {
         Vcenter vcenter = loggedIn();
         List<LicenseAssignment> result = new ArrayList<>();
         for (JsonNode license : vcenter.list("licenses", JsonNode[].class) == null ? new JsonNode[0]
               : vcenter.list("licenses", JsonNode[].class)) {
            if (entityId == null || entityId.equals(license.path("entityId").asText())) {
               LicenseAssignment assignment = new LicenseAssignment();
               assignment.setEntityId(license.path("entityId").asText(null));
               assignment.setEntityDisplayName(license.path("entityDisplayName").asText(null));
               LicenseManager.LicenseInfo info = new LicenseManager.LicenseInfo();
               info.setLicenseKey(license.path("licenseKey").asText(null));
               info.setEditionKey(license.path("editionKey").asText(null));
               info.setName(license.path("name").asText(null));
               assignment.setAssignedLicense(info);
               result.add(assignment);
            }
         }
         return result.toArray(new LicenseAssignment[0]);
      }
   }

   static class VirtualNicManagerImpl extends Base implements VirtualNicManager {
      VirtualNicManagerImpl(ManagedObjectReference ref, Client client) {
         super(ref, client);
      }

      /** The host's NICs of the type as candidates, and those that the inventory selects for it. */
      @Override
      public NetConfig queryNetConfig(String nicType) throws HostConfigFault {
         JsonNode host = host(loggedIn(), ref);
         if (!host.has(nicType + "Nics")) {
            throw new HostConfigFault("No " + nicType + " network configuration on host " + host.path("name").asText());
         }
         NetConfig config = new NetConfig();
         config.setCandidateVnic(nics(host.path("nics")));
         List<String> selected = new ArrayList<>();
         host.path(nicType + "Nics").forEach(key -> selected.add(key.asText()));
         config.setSelectedVnic(selected.toArray(new String[0]));
         return config;
      }
   }

   static class NetworkSystemImpl extends Base implements NetworkSystem {
      NetworkSystemImpl(ManagedObjectReference ref, Client client) {
         super(ref, client);
      }

      @Override
      public NetCapabilities getCapabilities() {
         NetCapabilities capabilities = new NetCapabilities();
         // Only usesServiceConsoleNic is set, and it defaults to false when the inventory lacks
         // it.
         capabilities.setUsesServiceConsoleNic(host(loggedIn(), ref).path("usesServiceConsoleNic").asBoolean(false));
         return capabilities;
      }
   }

   static class ServiceInstanceImpl extends Base implements ServiceInstance {
      ServiceInstanceImpl(ManagedObjectReference ref, Client client) {
         super(ref, client);
      }

      @Override
      public ServiceInstanceContent getContent() {
         Vcenter vcenter = client.connect();
         return new ServiceInstanceContent(vcenter.getRootFolder(),
               new ManagedObjectReference("SessionManager", "SessionManager"),
               new ManagedObjectReference("ViewManager", "ViewManager"),
               new ManagedObjectReference("PropertyCollector", "propertyCollector"), vcenter.getAbout());
      }

      @Override
      public InternalServiceInstanceContent retrieveInternalContent() {
         client.connect();
         return new InternalServiceInstanceContent();
      }
   }

   static class ViewManagerImpl extends Base implements ViewManager {
      ViewManagerImpl(ManagedObjectReference ref, Client client) {
         super(ref, client);
      }

      /** The objects of the types in the container, and with recursive in everything below it. */
      @Override
      public void createContainerView(ManagedObjectReference container, TypeName[] types, boolean recursive,
            Future<ManagedObjectReference> result) {
         try {
            result.set(createContainerView(container, types, recursive));
         } catch (RuntimeException e) {
            result.setException(e);
         }
      }

      @Override
      public ManagedObjectReference createContainerView(ManagedObjectReference container, TypeName[] types,
            boolean recursive) {
         Vcenter vcenter = loggedIn();
         Set<String> typeNames = new LinkedHashSet<>();
         for (TypeName type : types) {
            typeNames.add(type.getName());
         }
         List<ManagedObjectReference> view = new ArrayList<>();
         collect(vcenter, vcenter.node(container), typeNames, recursive, view, new LinkedHashSet<>());
         // The view is a snapshot taken at creation, so unlike a vCenter container view it does
         // not follow later changes to the inventory.
         ManagedObjectReference viewRef = new ManagedObjectReference("ContainerView", vcenter.newId("session[view]-"));
         created.put(viewRef.getValue(), view.toArray(new ManagedObjectReference[0]));
         return viewRef;
      }

      private static void collect(Vcenter vcenter, Vcenter.Node node, Set<String> types, boolean recursive,
            List<ManagedObjectReference> view, Set<ManagedObjectReference> seen) {
         for (String link : new String[] { "childEntity", "vmFolder", "hostFolder" }) {
            for (ManagedObjectReference child : vcenter.children(node, link)) {
               if (seen.add(child)) {
                  if (types.contains(child.getType())) {
                     view.add(child);
                  }
                  if (recursive) {
                     collect(vcenter, vcenter.node(child), types, true, view, seen);
                  }
               }
            }
         }
      }
   }

   static class ContainerViewImpl extends Base implements ContainerView {
      ContainerViewImpl(ManagedObjectReference ref, Client client) {
         super(ref, client);
      }

      @Override
      public void getView(Future<ManagedObjectReference[]> result) {
         try {
            result.set(getView());
         } catch (RuntimeException e) {
            result.setException(e);
         }
      }

      @Override
      public ManagedObjectReference[] getView() {
         loggedIn();
         Object view = created.get(ref.getValue());
         if (!(view instanceof ManagedObjectReference[])) {
            throw new NotImplemented("No container view " + ref);
         }
         return (ManagedObjectReference[]) view;
      }

      @Override
      public void destroyView() {
         loggedIn();
         created.remove(ref.getValue());
      }
   }

   static class FilterImpl extends Base implements PropertyCollector.Filter {
      FilterImpl(ManagedObjectReference ref, Client client) {
         super(ref, client);
      }

      @Override
      public void destroy() {
         loggedIn();
         created.remove(ref.getValue());
      }
   }

   static class PropertyCollectorImpl extends Base implements PropertyCollector {
      PropertyCollectorImpl(ManagedObjectReference ref, Client client) {
         super(ref, client);
      }

      @Override
      public ManagedObjectReference createFilter(FilterSpec spec, boolean partialUpdates) throws InvalidProperty {
         Vcenter vcenter = loggedIn();
         for (PropertySpec propertySpec : spec.getPropSet()) {
            for (String path : propertySpec.getPathSet() == null ? new String[0] : propertySpec.getPathSet()) {
               boolean known = false;
               for (Vcenter.Node node : vcenter.nodesOfType(propertySpec.getType().getName())) {
                  known |= node.properties.containsKey(path);
               }
               // A path is accepted only if some inventory object of the type already holds it, so
               // a property the type defines but no object carries is rejected, unlike vCenter,
               // which checks against the type's definition.
               if (!known) {
                  throw new InvalidProperty("No property " + path + " in type " + propertySpec.getType().getName());
               }
            }
         }
         ManagedObjectReference filter = new ManagedObjectReference("PropertyFilter", vcenter.newId("session[filter]-"));
         created.put(filter.getValue(), spec);
         return filter;
      }

      @Override
      public void retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options, Future<RetrieveResult> result) {
         try {
            Vcenter vcenter = loggedIn();
            List<ObjectContent> contents = new ArrayList<>();
            for (FilterSpec spec : specSet) {
               for (ObjectSpec objectSpec : spec.getObjectSet()) {
                  Map<String, TraversalSpec> named = new HashMap<>();
                  Set<ManagedObjectReference> selected = new LinkedHashSet<>();
                  if (!objectSpec.isSkip()) {
                     selected.add(objectSpec.getObj());
                  }
                  traverse(vcenter, objectSpec.getObj(), objectSpec.getSelectSet(), named, selected, new LinkedHashSet<>());
                  for (ManagedObjectReference obj : selected) {
                     ObjectContent content = properties(vcenter.node(obj), spec.getPropSet());
                     if (content != null) {
                        contents.add(content);
                     }
                  }
               }
            }
            // The retrieve options are ignored and the token is always null, so maxObjects never
            // pages the result as it does on vCenter.
            result.set(new RetrieveResult(null, contents.toArray(new ObjectContent[0])));
         } catch (RuntimeException e) {
            result.setException(e);
         }
      }

      /** Follows the traversal specs that apply to the object's type; a selection spec names one of them. */
      private static void traverse(Vcenter vcenter, ManagedObjectReference obj, SelectionSpec[] selectSet,
            Map<String, TraversalSpec> named, Set<ManagedObjectReference> selected, Set<String> visited) {
         if (selectSet == null) {
            return;
         }
         for (SelectionSpec selection : selectSet) {
            if (selection instanceof TraversalSpec && selection.getName() != null) {
               named.put(selection.getName(), (TraversalSpec) selection);
            }
         }
         for (SelectionSpec selection : selectSet) {
            TraversalSpec traversal = selection instanceof TraversalSpec ? (TraversalSpec) selection : named.get(selection.getName());
            if (traversal == null || !traversal.getType().getName().equals(obj.getType())
                  || !visited.add(obj.getValue() + "/" + traversal.getName() + "/" + traversal.getPath())) {
               continue;
            }
            for (ManagedObjectReference child : vcenter.children(vcenter.node(obj), traversal.getPath())) {
               if (!traversal.isSkip()) {
                  selected.add(child);
               }
               traverse(vcenter, child, traversal.getSelectSet(), named, selected, visited);
            }
         }
      }

      private static ObjectContent properties(Vcenter.Node node, PropertySpec[] propSet) {
         if (node == null) {
            return null;
         }
         for (PropertySpec spec : propSet) {
            if (spec.getType().getName().equals(node.ref.getType())) {
               List<DynamicProperty> values = new ArrayList<>();
               for (Map.Entry<String, Object> property : node.properties.entrySet()) {
                  if (spec.isAll() || (spec.getPathSet() != null && List.of(spec.getPathSet()).contains(property.getKey()))) {
                     values.add(new DynamicProperty(property.getKey(), property.getValue()));
                  }
               }
               return new ObjectContent(node.ref, values.toArray(new DynamicProperty[0]));
            }
         }
         return null;
      }

      @Override
      public void continueRetrievePropertiesEx(String token, Future<RetrieveResult> result) {
         loggedIn();
         result.set(null);
      }

      /** Results are never paged here, so there is nothing to cancel. */
      @Override
      public void cancelRetrievePropertiesEx(String token) {
         loggedIn();
      }
   }

   private ManagedObjects() {
   }
}
