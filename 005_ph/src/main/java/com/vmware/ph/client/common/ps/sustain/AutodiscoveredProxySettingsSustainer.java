/*
 * Caches the proxy settings chosen by autodiscovery and repeats discovery only when a caller asks
 * for settings after the cache has gone stale. getProxySettings checks isFresh and, if the cache
 * is stale, calls refresh. refresh asks the provider for options and keeps the first one the
 * validator accepts, falling back to NO_PROXY. Public methods are synchronized on the instance, so
 * a slow refresh blocks other callers until it ends.
 */
package com.vmware.ph.client.common.ps.sustain;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.client.common.ps.DefaultProxySettingsValidator;
import com.vmware.ph.client.common.ps.ProxyProviderFactory;
import com.vmware.ph.client.common.ps.ProxySettingsProvider;
import com.vmware.ph.client.common.ps.ProxySettingsValidator;
import com.vmware.ph.client.common.ps.ProxySettingsWithOrigin;

import java.net.URI;
import java.util.Collection;

import org.apache.http.annotation.ThreadSafe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the ProxySettingsSustainer interface which is designed for ProxySettings
 * that are autodiscovered. The class hosts a ProxySettingsProvider object which is used to
 * discover new proxy settings from possibly more than one option. It checks each option for the
 * first one that actually works. It holds a cached copy of the resulting ProxySettings (most
 * probably retrieved through the provider, but not necessarily). The cache expires when a
 * certain time from the last update has elapsed. Update of the internal cache only occurs when
 * somebody asks for ProxySettings through the public getProxySettings().
 */
@ThreadSafe
public class AutodiscoveredProxySettingsSustainer implements ProxySettingsSustainer {

    private static final Logger log = LoggerFactory.getLogger(AutodiscoveredProxySettingsSustainer.class);

    private final ProxySettingsProvider provider;
    private final ProxySettingsValidator validator;
    private ProxySettings proxySettings;
    private long lastChange;

    /**
     * One hour in milliseconds: 3600 * 1000 = 3,600,000.
     */
    public static final long MINIMAL_FRESH_PERIOD = 3600 * 1000L; /* msec */

    private long freshPeriod = MINIMAL_FRESH_PERIOD; /* msec */

    /**
     * Create new proxy settings provider which provides settings by autodiscovery for a given URI;
     *
     * @param platformBaseUri base URI
     */
    public AutodiscoveredProxySettingsSustainer(final URI platformBaseUri) {
        // The default provider and a validator for the same base URI are wired in; the
        // package-private constructor lets other providers and validators be supplied.
        this(ProxyProviderFactory.getDefaultProvider(platformBaseUri),
                new DefaultProxySettingsValidator(platformBaseUri));
    }

    AutodiscoveredProxySettingsSustainer(final ProxySettingsProvider provider, final ProxySettingsValidator validator) {
        this.provider = provider;
        this.validator = validator;
        // NO_PROXY is only a placeholder until the first refresh replaces it.
        this.proxySettings = ProxySettings.NO_PROXY;
        // Long.MIN_VALUE makes the first isFresh check false for any positive period, so the first
        // getProxySettings call runs discovery instead of returning the placeholder.
        this.lastChange = Long.MIN_VALUE;
    }

    /**
     * Get the cached proxy settings or update them if they are not fresh enough.
     *
     * @return The internal proxy settings object
     *
     */
    @Override
    public synchronized ProxySettings getProxySettings() {
        // Example: with lastChange at 10,000,000 and the default period, the cached value is
        // returned until the clock reaches 13,600,000, and the next call after that rediscovers.
        if (!this.isFresh()) {
            this.refresh();
        }
        return this.proxySettings;
    }

    /**
     * The refresh period is kept as a measure of quality assurance. The PH client code uses the
     * retrieved proxy settings for a relatively long time and if something needs to be changed in
     * them, then it is only a question of minutes, hours or days. In order not to add a lot of
     * time on each PH request in order to test whether the proxy settings change in the middle of
     * a request, this sustainer allows the proxy settings to change at some periodic intervals - a
     * value which is longer than any client request runtime and `freshPeriod` is used for that. With
     * every call to getProxySettings, the sustainer checks whether the proxy settings still can be
     * considered fresh or they should be queried again for. In the former case it gives the
     * settings as is- a fast operation avoiding intensive network access and in the latter case
     * the settings are queried and updated and returned to the caller - a more expensive
     * operation.
     * <p>
     * Only values greater than `MINIMAL_FRESH_PERIOD` (one hour) are accepted; other values are
     * ignored.
     *
     * @param freshPeriod - the adjusted refresh period in msec.
     */
    @Override
    public synchronized void setRefreshPeriod(final long freshPeriod) {
        // Strictly greater: passing exactly 3,600,000 or anything smaller silently leaves the
        // current period unchanged.
        if (freshPeriod > MINIMAL_FRESH_PERIOD) {
            this.freshPeriod = freshPeriod;
        }
    }

    // package-private for test access
    boolean isFresh() {
        // Not synchronized itself; getProxySettings calls it while holding the lock.
        return (this.lastChange + this.freshPeriod) > System.currentTimeMillis();
    }

    // package-private for test access
    synchronized void refresh() {
        // The provider's order sets priority, since validation stops at the first accepted option.
        final Collection<ProxySettingsWithOrigin> collection = this.provider.getOptions();
        this.proxySettings = this.getFirstValidProxySettingsInCollection(collection);
        // Stamped after validation, even when the result is NO_PROXY, so a failed discovery is
        // also kept for a whole period before it is retried.
        this.lastChange = System.currentTimeMillis();
    }

    // package-private for test access
    long getFreshPeriod() {
        return this.freshPeriod;
    }

    // package-private for test access
    long getLastChange() {
        return this.lastChange;
    }

    // package-private for test access
    synchronized void setFreshPeriodForUnitTestUsageOnly(final long freshPeriod) {
        // Skips the one-hour minimum that setRefreshPeriod enforces, so short periods can be set.
        this.freshPeriod = freshPeriod;
    }

    /**
     * From a given collection of discovered ProxySettings, tests them all one by one for
     * validity and returns the first successful ProxySettings instance in collection. If no successful
     * ProxySettings instance could be found, NO_PROXY ProxySettings will be returned
     *
     * @return the ProxySettings instance from the collection which is valid, or NO_PROXY ProxySettings if none are valid
     */
    private ProxySettings getFirstValidProxySettingsInCollection(Collection<ProxySettingsWithOrigin> collection) {
        for (ProxySettingsWithOrigin candidate : collection) {
            // Options are checked one at a time, so the cost of a refresh grows with the number of
            // options tried before one passes.
            if (this.validator.isValid(candidate)) {
                log.debug("Found valid ProxySettings : " + candidate.toString());
                // The accepted entry itself is cached as the ProxySettings, origin included.
                return candidate;
            }
        }
        log.debug("No valid ProxySettings found, returning NO_PROXY");
        return ProxySettings.NO_PROXY;
    }
}
