/*
 * Holds a vCenter connection: the vmomi client plus the ServiceInstance stub, its content and its
 * internal content. The nested Builder fetches all three from the server as soon as it is
 * constructed, so creating a builder already performs remote calls. Setters can then replace any
 * part before build creates the context, whose three server objects are final. Only the locale id
 * stays mutable, and toString reports the endpoint, client version and locale, falling back to a
 * placeholder when either value cannot be read.
 */
package com.vmware.ph.common.vsphere.vim;

import com.vmware.ph.common.MoRef;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.lang.reflect.Field;

public class VcConnectionContext extends ConnectionContext {

   public static class Builder {
      private Client vmomiClient;
      private ServiceInstance si;
      private ServiceInstanceContent sic;
      private InternalServiceInstanceContent isic;

      public Builder(Client vmomiClient) {
         this.vmomiClient = vmomiClient;
         // Builder setup contacts the server eagerly; if a remote call fails here, no builder is
         // returned.
         buildAll(vmomiClient);
      }

      /**
       * Replacing the client does not rebuild the existing stubs; call buildSi and the other build
       * steps again to tie them to the new client.
       */
      public Builder setVmomiClient(Client vmomiClient) {
         this.vmomiClient = vmomiClient;
         return this;
      }

      public Builder setServiceInstance(ServiceInstance si) {
         this.si = si;
         return this;
      }

      public Builder setServiceInstanceContent(ServiceInstanceContent sic) {
         this.sic = sic;
         return this;
      }

      public Builder setInternalServiceInstanceContent(
            InternalServiceInstanceContent isic) {
         this.isic = isic;
         return this;
      }

      /**
       * The order matters: buildSic and buildIsic read from si, so buildSi must run first or they
       * would dereference null.
       */
      public Builder buildAll(Client vmomiClient) {
         buildSi();
         buildSic();
         buildIsic();
         return this;
      }

      public Builder buildIsic() {
         this.isic = si.retrieveInternalContent();
         return this;
      }

      public Builder buildSic() {
         this.sic = si.getContent();
         return this;
      }

      public Builder buildSi() {
         // The ServiceInstance managed object has the fixed id "ServiceInstance", so its stub can
         // be created without a lookup.
         ManagedObjectReference mor = new MoRef(ServiceInstance.class,
               "ServiceInstance");
         this.si = vmomiClient
               .createStub(ServiceInstance.class, mor);
         return this;
      }

      public VcConnectionContext build() {
         return new VcConnectionContext(si, sic, isic, vmomiClient);
      }

   }

   private final ServiceInstance si;
   private final ServiceInstanceContent sic;
   private final InternalServiceInstanceContent isic;
   /**
    * The builder does not set this, so it stays null until setLocaleId is called.
    */
   private String localeId;

   public ServiceInstance getSi() {
      return si;
   }

   public ServiceInstanceContent getSic() {
      return sic;
   }

   public InternalServiceInstanceContent getIsic() {
      return isic;
   }

   public String getLocaleId() {
      return localeId;
   }

   public void setLocaleId(String localeId) {
      this.localeId = localeId;
   }

   @Override
   public String toString() {
      String endpoint;
      try {
         endpoint = "" + getVmomiClient().getBinding().getEndpointUri();
      } catch (Exception e) {
         endpoint = "<failed getting value>";
      }

      // The client does not expose its version, so it is read reflectively.
      String version;
      try {
         Object obj = getVmomiClient();
         // getDeclaredField only looks at the client's concrete class; if that class lacks the
         // field or the cast fails, the catch below supplies the placeholder.
         Field f = obj.getClass().getDeclaredField("_version");
         f.setAccessible(true);
         VmodlVersion vmodlVer = (VmodlVersion) f.get(obj);
         version = "" + vmodlVer;
      } catch (Exception e) {
         version = "<failed getting value>";
      }

      return super.toString() + "[" + version + ", locale=" + localeId + ", "
            + endpoint + "]";
   }

   private VcConnectionContext(ServiceInstance si,
         ServiceInstanceContent sic, InternalServiceInstanceContent isic,
         Client vmomiClient) {
      super(vmomiClient);
      this.si = si;
      this.sic = sic;
      this.isic = isic;
   }

}
