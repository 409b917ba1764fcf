/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): what travels with each request of a stub.
 */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

public class RequestContextImpl implements RequestContext {
   private SignInfoImpl signInfo;

   public void setSignInfo(SignInfoImpl signInfo) {
      this.signInfo = signInfo;
   }

   @Override
   public SignInfoImpl getSignInfo() {
      return signInfo;
   }
}
