/*
 * Reads string data under HKEY_USERS through JNA's Advapi32Util and turns any runtime failure into
 * a log entry plus an empty list or null, so callers never have to handle registry exceptions.
 */
package com.vmware.ph.client.common.extensions.ps.discovery;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link WinRegistry} implementation backed by the JNA Windows registry API.
 */
public class JnaWinRegistry implements WinRegistry {

   private static final Logger log = LoggerFactory.getLogger(JnaWinRegistry.class);

   @Override
   public Collection<String> getUserHkeys() {
      String[] apiResult = null;
      try {
         apiResult = Advapi32Util.registryGetKeys(WinReg.HKEY_USERS);
      } catch (RuntimeException e) {
         log.warn("Failed to retrieve HKEY_USERS subkeys.", e);
      }

      // A null array, which happens only when the call above threw, becomes an empty list;
      // otherwise the array is wrapped as a fixed-size list.
      return apiResult != null ? Arrays.asList(apiResult) : Collections.<String>emptyList();
   }

   @Override
   public String getHkeyUsersStringValue(String key, String valueName) {
      log.debug("Retrieving key HKEY_USERS\\ {} from registry.", key);
      String result = null;
      try {
         // Checking the key and then the value first makes an absent key or value give null
         // without an exception being raised; anything thrown anyway is caught below and also
         // gives null.
         if (Advapi32Util.registryKeyExists(WinReg.HKEY_USERS, key)) {
            log.debug("Retrieving value {} from registry.", valueName);
            if (Advapi32Util.registryValueExists(WinReg.HKEY_USERS, key, valueName)) {
               result = Advapi32Util.registryGetStringValue(WinReg.HKEY_USERS, key, valueName);
            }
         }
      } catch (RuntimeException e) {
         log.debug("Failed to retrieve key: HKEY_USERS\\" + key + " value: " + valueName
               + "from Windows registry.", e);
      }
      return result;
   }
}
