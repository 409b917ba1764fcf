/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the session manager: log in and out.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;

@wsdlName("SessionManager")
public interface SessionManager extends ManagedObject {
   UserSession login(String userName, String password, String locale) throws InvalidLogin, InvalidLocale;

   UserSession loginByToken(String locale) throws InvalidLogin, InvalidLocale;

   void logout();

   GenericServiceTicket acquireGenericServiceTicket(HttpServiceRequestSpec spec);

   /**
    * Carries only the URL; the vSphere API's request spec also has the HTTP method, which this
    * stub leaves out.
    */
   class HttpServiceRequestSpec {
      private String url;

      public String getUrl() {
         return url;
      }

      public void setUrl(String url) {
         this.url = url;
      }
   }

   class GenericServiceTicket {
      private final String id;

      public GenericServiceTicket(String id) {
         this.id = id;
      }

      public String getId() {
         return id;
      }
   }
}
