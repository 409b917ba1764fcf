/*
 * Returns one fixed ProxySettings instance for its whole life, with no discovery or refresh.
 */
package com.vmware.ph.client.common.ps.sustain;

import com.vmware.ph.common.net.ProxySettings;

import org.apache.http.annotation.ThreadSafe;

/**
 * Implementation of the {@link ProxySettingsSustainer} which holds and returns externally set
 * {@link ProxySettings} instance without any change.
 *
 * This sustainer is most suitable when the invoking code uses absolutely defined {@link ProxySettings}.
 */
@ThreadSafe
public class PermanentProxySettingsSustainer implements ProxySettingsSustainer {

    /**
     * Final and set once in the constructor, so every call sees the same instance without locking.
     */
    private final ProxySettings proxySettings;

    /**
     * Create a permanent sustainer holding externally provided ProxySettings.
     *
     * @param proxySettings - always returned settings
     */
    public PermanentProxySettingsSustainer(final ProxySettings proxySettings) {
        // The factory here only passes non-null settings.
        this.proxySettings = proxySettings;
    }

    /**
     * Get the externally set proxy settings.
     *
     * @return - the proxy settings
     */
    @Override
    public ProxySettings getProxySettings() {
        return this.proxySettings;
    }

    /**
     * Ignored, because the held settings never change and there is nothing to refresh.
     */
    @Override
    public void setRefreshPeriod(final long freshPeriod) {

    }
}
