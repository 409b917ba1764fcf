/*
 * Chooses between a fixed sustainer and an autodiscovering one. Null initial settings lead to
 * autodiscovery for the given base URI, and any other settings are wrapped unchanged. The
 * autodiscovering sustainer is created through a small creator object that the package-private
 * constructor can replace.
 */
package com.vmware.ph.client.common.ps.sustain;

import com.vmware.ph.common.net.ProxySettings;

import java.net.URI;

/**
 * Determines which {@link ProxySettingsSustainer} should be used based on the given
 * parameters and constructs automatically a sustainer instance.
 *
 * If there are explicit {@link ProxySettings}, {@link PermanentProxySettingsSustainer} is created and used, otherwise
 * autodiscovery is performed and {@link AutodiscoveredProxySettingsSustainer} is instantiated.
 */
public class ProxySettingsSustainerFactory {

    static class AutodiscoveredProxySettingsSustainerCreator {
        AutodiscoveredProxySettingsSustainer createSustainer(final String platformBaseUri) {
            // URI.create throws IllegalArgumentException for a malformed base URI string, so a bad
            // address fails here at creation time.
            return new AutodiscoveredProxySettingsSustainer(URI.create(platformBaseUri));
        }
    }

    private final AutodiscoveredProxySettingsSustainerCreator apssCreator;

    public ProxySettingsSustainerFactory() {
        this(new AutodiscoveredProxySettingsSustainerCreator());
    }

    ProxySettingsSustainerFactory(final AutodiscoveredProxySettingsSustainerCreator apssCreator) {
        this.apssCreator = apssCreator;
    }

    /**
     * Determine which {@link ProxySettingsSustainer} should be used based on the given
     * parameters and construct automatically a sustainer.
     *
     * @param initialProxySettings - provided by clients as a {@link ProxySettings} instance
     * @param platformBaseUri      - base URI of the platform
     * @return - {@link AutodiscoveredProxySettingsSustainer} if the initialProxySettings are null or
     * {@link PermanentProxySettingsSustainer} if explicit settings are used.
     */
    public ProxySettingsSustainer createSustainer(final ProxySettings initialProxySettings,
                                                  final String platformBaseUri) {
        // Only null selects autodiscovery; an explicit ProxySettings.NO_PROXY still yields a
        // permanent sustainer that never looks for a proxy.
        if (initialProxySettings == null) {
            return this.apssCreator.createSustainer(platformBaseUri);
        }

        return new PermanentProxySettingsSustainer(initialProxySettings);
    }

}
