/*
 * Returns a verifier that accepts any thumbprint when given "trust" or "insecure" in any letter
 * case, and otherwise one bound to the given thumbprint.
 */
package com.vmware.ph.common.vsphere.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.AllowAllThumbprintVerifier;

public final class ThumbprintVerifierFactory {
   public static ThumbprintVerifier createVerifier(String thumbprint) {
      return !"trust".equalsIgnoreCase(thumbprint) && !"insecure".equalsIgnoreCase(thumbprint) ? new DefaultThumbprintVerifier(thumbprint) : new AllowAllThumbprintVerifier();
   }
}
