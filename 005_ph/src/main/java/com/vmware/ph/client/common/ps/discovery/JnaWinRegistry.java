/*
 * Reads per-user string values under HKEY_USERS in the Windows registry through JNA's
 * Advapi32Util. Failures are logged and turned into an empty list or a null result instead of
 * being thrown.
 */
package com.vmware.ph.client.common.ps.discovery;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JnaWinRegistry implements WinRegistry {
   private static final Logger log = LoggerFactory.getLogger(JnaWinRegistry.class);

   @Override
   public Collection<String> getUserHkeys() {
      String[] apiResult = null;
      try {
         // A RuntimeException from the native call is logged, and apiResult stays null.
         apiResult = Advapi32Util.registryGetKeys(WinReg.HKEY_USERS);
      } catch (RuntimeException e) {
         log.warn("Failed to retrieve HKEY_USERS subkeys.", e);
      }
      // Callers always get a list, empty on failure, never null.
      return apiResult != null ? Arrays.asList(apiResult) : Collections.<String>emptyList();
   }

   @Override
   public String getHkeyUsersStringValue(String key, String valueName) {
      log.debug("Retrieving key HKEY_USERS\\ {} from registry.", key);

      String result = null;
      try {
         // Checks that the key and then the value exist before reading, so a missing key or value
         // gives null instead of an exception.
         if (Advapi32Util.registryKeyExists(WinReg.HKEY_USERS, key)) {
            log.debug("Retrieving value {} from registry.", valueName);
            if (Advapi32Util.registryValueExists(WinReg.HKEY_USERS, key, valueName)) {
               result = Advapi32Util.registryGetStringValue(WinReg.HKEY_USERS, key, valueName);
            }
         }
      } catch (RuntimeException e) {
         log.warn("Failed to retrieve key: HKEY_USERS\\" + key + " value: " + valueName + "from Windows registry.", e);
      }

      return result;
   }
}
