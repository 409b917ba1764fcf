/*
 * Supplies proxy settings for a connection config; NO_PROXY_SETTINGS ignores the config and
 * returns ProxySettings.NO_PROXY.
 */
package com.vmware.ph.common.net;

public interface ProxySettingsProvider {

	ProxySettingsProvider NO_PROXY_SETTINGS = new ProxySettingsProvider() {
		@Override
		public ProxySettings getProxySettings(final HttpConnectionConfig connConfig) {
			return ProxySettings.NO_PROXY;
		}
	};

	ProxySettings getProxySettings(final HttpConnectionConfig connConfig);
}
