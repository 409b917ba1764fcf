package com.vmware.ph.client.common.extensions.ps.discovery;

import java.util.Collection;

/**
 * Abstracts HKEY_USERS reads so providers can be given another registry implementation.
 */
public interface WinRegistry {

   Collection<String> getUserHkeys();

   String getHkeyUsersStringValue(String key, String valueName);

}
