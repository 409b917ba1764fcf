package com.vmware.ph.phservice.common.internal.obfuscation;

/**
 * Interface representing an obfuscation rule.
 *
 */
public interface ObfuscationRule {

   /**
    * Obfuscates the given raw data using the obfuscation cache provided.
    *
    * @param data
    *        Raw data to be obfuscated.
    * @param obfuscationCache
    *        The obfuscation cache used to store and reuse obfuscated values.
    * @return Json representation of the obfuscated data. Could be a string,
    *         number, boolean, null, json array or json object.
    * @throws ObfuscationException
    */
   Object apply(Object data, ObfuscationCache obfuscationCache)
      throws ObfuscationException;

   /**
    * Obfuscates the given raw data.
    *
    * @param data
    *        Raw data to be obfuscated.
    * @return Json representation of the obfuscated data. Could be a string,
    *         number, boolean, null, json array or json object.
    * @throws ObfuscationException
    */
   Object apply(Object data)
      throws ObfuscationException;
}
