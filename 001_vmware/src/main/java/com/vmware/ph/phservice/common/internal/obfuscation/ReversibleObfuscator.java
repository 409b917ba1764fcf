package com.vmware.ph.phservice.common.internal.obfuscation;

import java.util.List;

public interface ReversibleObfuscator extends Obfuscator {

   /**
    * Obfuscates the given data.
    * @param data Data to be obfuscated. The representation is not limited only to
    * strings. Could be string, int, boolean, null, stringified json etc.
    *
    * @return The data with all sensitive values obfuscated.
    */
   @Override
   public Object obfuscate(Object data, List<ObfuscationRule> obfuscationRules);

   /**
    * Deobfuscates the given obfuscated data.
    * @param obfuscatedData The obfuscated data to be deobfuscated.
    *
    * @return The data with all obfuscated values deobfuscated - turned into
    *       their original representation. The returned Object can be of any type.
    */
   public Object deobfuscate(Object obfuscatedData);
}
