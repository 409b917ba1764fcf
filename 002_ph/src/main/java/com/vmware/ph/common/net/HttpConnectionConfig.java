/*
 * Holds the connection-pool limits, a connection timeout and optional trust managers as final
 * fields set only by the constructors. Values are stored without validation.
 */
package com.vmware.ph.common.net;

import javax.net.ssl.TrustManager;

public class HttpConnectionConfig {
	private final int maxConnectionsPerRoute;
	private final int maxConnectionsTotal;
	private final int connectionTimeout;
	private final TrustManager[] trustManagers;

	public HttpConnectionConfig(int maxConnectionsPerRoute, int maxConnectionsTotal, int connectionTimeout,
			TrustManager[] trustManagers) {
		this.maxConnectionsPerRoute = maxConnectionsPerRoute;
		this.maxConnectionsTotal = maxConnectionsTotal;
		this.connectionTimeout = connectionTimeout;
		this.trustManagers = trustManagers;
	}

	public HttpConnectionConfig() {
		// Defaults to 10 connections per route, 30 in total, a timeout of 60*1000 = 60000, and no
		// trust managers.
		this(10, 30, 60*1000, null);
	}

	public int getMaxConnectionsTotal() {
		return maxConnectionsTotal;
	}

	public int getMaxConnectionsPerRoute() {
		return maxConnectionsPerRoute;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public TrustManager[] getTrustManagers() {
		return trustManagers;
	}
}
