/*
 * Returns the one ProxySettings given at construction on every call, ignoring the connection
 * config argument.
 */
package com.vmware.ph.common.net;

public class SingleProxySettingsProvider implements ProxySettingsProvider {
	private final ProxySettings ps;

	public SingleProxySettingsProvider(final ProxySettings ps) {
		this.ps = ps;
	}

	@Override
	public ProxySettings getProxySettings(final HttpConnectionConfig connConfig) {
		return ps;
	}
}
