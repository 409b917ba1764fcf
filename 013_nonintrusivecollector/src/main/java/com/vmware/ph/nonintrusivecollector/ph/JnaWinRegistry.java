/*
 * Reads string data under the Windows HKEY_USERS hive through JNA's Advapi32Util. Any runtime
 * failure becomes a logged warning and an empty or null result instead of an exception.
 * getUserHkeys lists the subkey names of HKEY_USERS. getHkeyUsersStringValue opens one subkey for
 * reading and reads a single string value when both the key and the value exist, then releases the
 * handle through closeQuietly.
 */
package com.vmware.ph.nonintrusivecollector.ph;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for retrieving Windows registry values using JNA.
 *
 */
public class JnaWinRegistry implements WinRegistry {

   private static final Logger log = LoggerFactory.getLogger(JnaWinRegistry.class);

   public Collection<String> getUserHkeys() {
      String[] apiResult = null;
      try {
         apiResult = Advapi32Util.registryGetKeys(WinReg.HKEY_USERS);
      } catch (RuntimeException e) {
         log.warn("Failed to retrieve HKEY_USERS subkeys.", e);
      }

      // Arrays.asList gives a fixed-size list backed by the array; after a failure an empty list
      // is returned, so callers can loop over the result without a null check.
      return apiResult != null ? Arrays.asList(apiResult) : Collections.<String>emptyList();
   }

   public String getHkeyUsersStringValue(String key, String valueName) {
      log.debug("Retrieving key HKEY_USERS\\ {} from registry.", key);

      String result = null;
      WinReg.HKEY keyHandle = null;

      try {
         if (Advapi32Util.registryKeyExists(WinReg.HKEY_USERS, key)) {
            WinReg.HKEYByReference keyHandleRef =
                  Advapi32Util.registryGetKey(WinReg.HKEY_USERS, key, WinNT.KEY_READ);
            // The handle is kept outside the try block so the finally block can close it even when
            // the later value read throws.
            keyHandle = keyHandleRef.getValue();

            log.debug("Retrieving value {} from registry.", valueName);
            // The existence check uses the root and path rather than the opened handle; a missing
            // value leaves the result null.
            if (Advapi32Util.registryValueExists(WinReg.HKEY_USERS, key, valueName)) {
               result = Advapi32Util.registryGetStringValue(keyHandle, valueName);
            }
         }
      } catch (RuntimeException e) {
         log.warn("Failed to retrieve key: HKEY_USERS\\" + key + " value: " + valueName
                  + "from Windows registry.", e);
      } finally {
         // This runs after success, after a missing key (handle still null, so it does nothing)
         // and after a caught exception.
         closeQuietly(keyHandle);
      }
      return result;
   }

   private void closeQuietly(WinReg.HKEY keyHandle) {
      if (keyHandle == null) {
         return;
      }
      try {
         Advapi32Util.registryCloseKey(keyHandle);
      } catch (RuntimeException e) {
         log.debug("Ignoring error while closing registry key.", e);
      }
   }

}
