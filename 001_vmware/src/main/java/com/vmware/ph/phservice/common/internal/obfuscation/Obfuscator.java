package com.vmware.ph.phservice.common.internal.obfuscation;

import java.util.List;

/**
 * Interface representing an obfuscator.
 *
 */
public interface Obfuscator {

   /**
    * Obfuscates the given data.
    * @param data Data to be obfuscated. The representation is not limited only to
    * strings. Could be string, int, boolean, null, stringified json etc.
    *
    * @return The data with all sensitive values obfuscated.
    */
   public Object obfuscate(Object data, List<ObfuscationRule> obfuscationRules);
}
