/*
 * Reads subkeys and string values under HKEY_USERS, so registry access can be replaced by another
 * implementation.
 */
package com.vmware.ph.client.common.ps.discovery;

import java.util.Collection;

public interface WinRegistry {
   public Collection<String> getUserHkeys();
   public String getHkeyUsersStringValue(String key, String valueName);
}
