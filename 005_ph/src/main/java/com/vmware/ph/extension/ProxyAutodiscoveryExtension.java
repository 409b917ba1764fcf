package com.vmware.ph.extension;

import com.vmware.ph.common.net.ProxySettingsProvider;

/**
 * A {@link ProxySettingsProvider} that discovers the proxy to use, loaded through {@link java.util.ServiceLoader}.
 */
public interface ProxyAutodiscoveryExtension extends ProxySettingsProvider {
}
