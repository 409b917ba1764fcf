package com.vmware.ph.client.common.ps.sustain;

import com.vmware.ph.common.net.ProxySettings;

/**
 * Responsible for making sure correct {@link ProxySettings} are known and provided when asked for. Under the hood, it
 * can possibly invoke a (possibly lengthy) proxy discovery procedure.
 */
public interface ProxySettingsSustainer {

    /**
     * Get the suitable proxy settings.
     *
     * @return the internal proxy settings object
     */
    ProxySettings getProxySettings();

    /**
     * Define the refresh period of the current sustainer.
     * Implementers are heavily advised to use a thread-safe mechanism for performing the operation.
     *
     * @param period - period in milliseconds
     */
    void setRefreshPeriod(final long period);

}
