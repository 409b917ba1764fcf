/*
 * Tests whether a request can be executed with the given proxy settings.
 */
package com.vmware.ph.client.common.ps;

import com.vmware.ph.common.net.ProxySettings;

/**
 * Validates whether we can execute request using given proxy settings.
 *
 */
public interface ProxySettingsValidator {

   boolean isValid(ProxySettings settings);
}
