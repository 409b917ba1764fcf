/*
 * Collects optional HTTP settings through chained with-methods and applies them to one
 * DefaultHttpClient when build is called. The client is created in the constructor, so build
 * configures and returns that same instance. Calling build again reapplies the settings to the
 * same object instead of making a new one. Unset timeouts fall back to the class defaults, a proxy
 * is resolved from its provider only at build time, and a missing user agent is replaced by a
 * description of the calling code.
 */
package com.vmware.ph.common;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.utils.Exceptions;
import com.vmware.ph.utils.StringUtil;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Builder implementation for wrapping order of creation and validation for
 * {@link HttpClient} creation using a fluent interface.
 *
 */
@SuppressWarnings("deprecation")
public class HttpClientBuilder {
	/**
	 * 20 * 60 * 1000 = 1,200,000 ms; applied as the socket read timeout when none is given.
	 */
	public static final int DEFAULT_SOCKET_TIMEOUT_IN_MILLIS = 20 * 60
			* 1000/* 20 minutes */;
	/**
	 * 5 * 60 * 1000 = 300,000 ms; applied as the connect timeout when none is given.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT_IN_MILLIS 
			= 5 * 60 * 1000/* 5 minutes */;
	
	public static HttpClientBuilder newClient(Logger log, String reason) {
		return new HttpClientBuilder(log, reason);
	}
	
	private final Logger log;
	private final DefaultHttpClient client;
	private static final String fileId = "$Id: //depot/phonehome/ph-vc55u2/ph/commons/src/main/java/com/vmware/ph/common/HttpClientBuilder.java#2 $";
	private final String clientDescription;
	
	/**
	 * A null log falls back to this class's own logger, so the trace calls in build always have a
	 * logger.
	 */
	private HttpClientBuilder(Logger log, String reason) {
		if(null != log) {
			this.log = log;
		} else {
			this.log = LoggerFactory.getLogger(HttpClientBuilder.class);
		}
		this.client = new DefaultHttpClient();
		// Kept only for toString, which reports it in the build trace.
		this.clientDescription = reason;
	}

	private HttpRequestRetryHandler retryHandler = null;
	/**
	 * -1 marks a timeout as not set, and build swaps in the default. Passing -1 explicitly
	 * therefore also selects the default, while 0 is passed to the client unchanged.
	 */
	private int connectionTimeoutMillis = -1;
	private int socketTimeoutMillis = -1;
	private String userAgent = null;
	private ProxySettings.Provider proxySettingsProvider = null;
	private Credentials credentials = null;
	private AuthScope authScope = null;
	
	public HttpClientBuilder withRetryHandler(final HttpRequestRetryHandler retryHandler) {
		this.retryHandler = retryHandler;
		return this;
	}
	
	public HttpClientBuilder withConnectionTimeoutInMillis(final int timeoutConnMillis) {
		this.connectionTimeoutMillis = timeoutConnMillis;
		return this;
	}
	
	public HttpClientBuilder withSocketTimeoutMillis(final int timeoutSoMillis) {
		this.socketTimeoutMillis = timeoutSoMillis;
		return this;
	}
	
	public HttpClientBuilder withUserAgent(final String userAgent) {
		this.userAgent = userAgent;
		return this;
	}

	public HttpClientBuilder withProxy(final ProxySettings proxySettings) {
		// Wraps fixed settings in a static provider so build handles both overloads the same way;
		// whichever withProxy call comes last wins.
		this.proxySettingsProvider = new ProxySettings.Provider.Static(proxySettings);
		return this;
	}

	public HttpClientBuilder withProxy(final ProxySettings.Provider proxySettingsProvider) {
		this.proxySettingsProvider = proxySettingsProvider;
		return this;
	}

	public HttpClientBuilder withCredentials(AuthScope authScope, final Credentials credentials) {
        this.credentials = credentials;
        this.authScope = authScope;
        return this;
    }

	public HttpClient build() {
		Exceptions.traceEnteringWithInput(log, toString());
		if(null != retryHandler) {
			client.setHttpRequestRetryHandler(retryHandler);
		}
		
		final HttpParams params = client.getParams();
		if (-1 != connectionTimeoutMillis) {
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMillis);
		} else {
			HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT_IN_MILLIS);
		}
		
		if (-1 != socketTimeoutMillis) {
			HttpConnectionParams.setSoTimeout(params, socketTimeoutMillis);
		} else {
			HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT_IN_MILLIS);
		}

		if(null != proxySettingsProvider) {
			// Loaded here rather than in withProxy, so a dynamic provider gives the settings
			// current at build time. A null result means no proxy is set.
			final ProxySettings proxySettings = proxySettingsProvider.loadProxySettings();
			if(null != proxySettings) {
				final HttpHost proxyHost = new HttpHost(
						proxySettings.getHostname(), proxySettings.getPort());
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
				// Proxy credentials are registered only when the username is not blank, and they
				// are scoped to the proxy host alone.
				if(!StringUtil.isTrimmedEmptyOrNull(proxySettings.getUsername())) {
					client.getCredentialsProvider().setCredentials(
							new AuthScope(proxyHost),
							proxySettings.retrieveCredentials());
				}
			}		
		}

		if(null != userAgent) {
			client.getParams().setParameter(HttpProtocolParams.USER_AGENT, userAgent);
		} else {
			// Remembers the caller of the builder as the user agent
			userAgent = "" + Exceptions.getStackElement(1);
			// The generated value is stored in the field, so a second build on this builder keeps
			// the user agent from the first.
			client.getParams().setParameter(HttpProtocolParams.USER_AGENT, userAgent);
		}
		
		if (null != credentials) {
            // These go into the same credentials provider as any proxy credentials, each keyed by
            // its own scope.
            client.getCredentialsProvider().setCredentials(authScope, credentials);
        }
		
		Exceptions.traceExitingWithResult(log, "Built client " + client);
		return client;
	}

	@Override
	public String toString() {
		final ReflectionToStringBuilder reflectionToStringBuilder =
				new ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE);
		// Statics are included so the default timeouts appear in the trace; log, client and fileId
		// are excluded to keep the output to the builder's settings.
		reflectionToStringBuilder.setAppendStatics(true);
		reflectionToStringBuilder.setAppendTransients(true);
		reflectionToStringBuilder.setExcludeFieldNames(new String[] { "log", "client", "fileId" });
	    
	    return reflectionToStringBuilder.toString();
	}
}
