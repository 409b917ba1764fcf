/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the registry of binding types that the client was initialised with.
 */
package com.vmware.vim.vmomi.core.types;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.exception.MarshallException;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;

import java.io.IOException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VmodlContext {
   private static final VmodlContext CONTEXT = new VmodlContext();

   /** The binding types of the stand-in, as its packages hold them. */
   private static final String[] TYPES = { "com.vmware.vim.binding.vim.HostSystem",
         "com.vmware.vim.binding.vim.VirtualMachine", "com.vmware.vim.binding.vim.Folder",
         "com.vmware.vim.binding.vim.Datacenter", "com.vmware.vim.binding.vim.SessionManager",
         "com.vmware.vim.binding.vim.ServiceInstance", "com.vmware.vim.binding.vim.view.ViewManager",
         "com.vmware.vim.binding.vim.view.ContainerView", "com.vmware.vim.binding.vmodl.query.PropertyCollector",
         "com.vmware.vim.binding.vmodl.query.PropertyCollector$Filter", "com.vmware.vim.binding.vim.host.VirtualNicManager",
         "com.vmware.vim.binding.vim.host.NetworkSystem", "com.vmware.vim.binding.vim.ExtensionManager",
         "com.vmware.vim.binding.vim.LicenseAssignmentManager" };

   private final Map<String, Class<?>> typesByWsdlName = new ConcurrentHashMap<>();

   /** Registers the binding types of the given packages. */
   public static void initContext(String[] packages) {
      for (String type : TYPES) {
         for (String pkg : packages) {
            if (type.startsWith(pkg + ".")) {
               try {
                  Class<?> typeClass = Class.forName(type);
                  CONTEXT.typesByWsdlName.put(typeClass.getAnnotation(wsdlName.class).value(), typeClass);
               } catch (ClassNotFoundException e) {
                  throw new IllegalStateException(e);
               }
            }
         }
      }
   }

   public static VmodlContext getContext() {
      return CONTEXT;
   }

   /** Writes the data object's bean properties as XML elements, with the jackson XML mapper. */
   public Marshaller createMarshaller(VmodlVersion version) {
      XmlMapper mapper = new XmlMapper();
      return (field, value, writer) -> {
         try {
            mapper.writeValue(writer, value);
         } catch (IOException e) {
            throw new MarshallException("Cannot write " + field.getName(), e);
         }
      };
   }

   /** Reads a data object of the field's type back from the XML that the marshaller wrote. */
   public Unmarshaller createRequestUnmarshaller(VmodlVersion version) {
      XmlMapper mapper = new XmlMapper();
      mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      return (field, reader) -> {
         try {
            Class<?> type = field.getType().getTypeClass();
            return mapper.readValue(reader, type);
         } catch (IOException e) {
            throw new UnmarshallException("Cannot read " + field.getName(), e);
         }
      };
   }

   Class<?> getTypeClass(String wsdlName) {
      return typesByWsdlName.get(wsdlName);
   }
}
