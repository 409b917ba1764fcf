/*
 * Holds a proxy address with an optional user and password, fixed at construction, plus a
 * replaceable list of authentication schemes to offer the proxy. Equality and hashing use host,
 * port, user and password only, so two settings that differ only in their schemes compare equal.
 * Provider lets a connection ask for settings at the moment it is built. Static returns the
 * instance it was given, whatever it is.
 */
package com.vmware.ph.common.net;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.AuthSchemes;

/**
 * The proxy to connect through: host, port and optional credentials. The settings made with the no-argument
 * constructor ({@link #NO_PROXY}) mean a direct connection.
 */
public class ProxySettings {

	/**
	 * The list is unmodifiable because every instance starts by sharing it;
	 * setProxyAuthenticationSchemes swaps the reference instead of editing the list.
	 */
	public static final Collection<String> DEFAULT_PROXY_AUTHENTICATION_SCHEMES = Collections.unmodifiableList(
			Arrays.asList(AuthSchemes.BASIC, AuthSchemes.DIGEST, AuthSchemes.NTLM));

	/**
	 * Its host is null and its port is -1. HttpClientSetup treats a null host as a direct
	 * connection.
	 */
	public static final ProxySettings NO_PROXY = new ProxySettings();

	private final String hostname;
	private final int port;
	private final String username;
	private final String password;
	/**
	 * This field is not final, and it is left out of equals, hashCode and toString.
	 */
	private Collection<String> proxyAuthenticationSchemes = DEFAULT_PROXY_AUTHENTICATION_SCHEMES;

	public ProxySettings() {
		this(null, -1, null, null);
	}

	public ProxySettings(String hostname, int port, String username, String password) {
		this.hostname = hostname;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Builds a new credentials object from the stored user and password on every call.
	 * HttpClientSetup calls it only after checking that the user is not blank.
	 */
	public Credentials retrieveCredentials() {
		return new UsernamePasswordCredentials(username, password);
	}

	public Collection<String> getProxyAuthenticationSchemes() {
		return proxyAuthenticationSchemes;
	}

	public void setProxyAuthenticationSchemes(Collection<String> proxyAuthenticationSchemes) {
		this.proxyAuthenticationSchemes = proxyAuthenticationSchemes;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ProxySettings other = (ProxySettings) o;
		return port == other.port && Objects.equals(hostname, other.hostname)
				&& Objects.equals(username, other.username) && Objects.equals(password, other.password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(hostname, port, username, password);
	}

	@Override
	public String toString() {
		// The password is left out of the text.
		return "ProxySettings[" + hostname + ":" + port + ", user " + username + "]";
	}

	/**
	 * Supplies the proxy settings when a connection is built.
	 */
	public interface Provider {
		ProxySettings loadProxySettings();

		/**
		 * Always supplies the settings it was given.
		 */
		class Static implements Provider {
			private final ProxySettings proxySettings;

			public Static(ProxySettings proxySettings) {
				this.proxySettings = proxySettings;
			}

			@Override
			public ProxySettings loadProxySettings() {
				return proxySettings;
			}
		}
	}
}
