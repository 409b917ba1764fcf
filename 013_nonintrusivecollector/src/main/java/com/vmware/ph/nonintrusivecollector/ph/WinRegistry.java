/*
 * Reads from HKEY_USERS: it lists the user subkeys and reads one string value from a given subkey.
 */
package com.vmware.ph.nonintrusivecollector.ph;

import java.util.Collection;

public interface WinRegistry {

   Collection<String> getUserHkeys();

   String getHkeyUsersStringValue(String key, String valueName);

}
