/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the registry of binding types that the client was initialised with.
 */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.wsdlName;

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
         "com.vmware.vim.binding.vim.host.NetworkSystem" };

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

   Class<?> getTypeClass(String wsdlName) {
      return typesByWsdlName.get(wsdlName);
   }
}
