/*
 * Static helpers for proxy discovery. They find this host's name and step up to its parent
 * non-public domain, build the DNS WPAD script URL for a domain, and check whether a PAC script
 * answers. They also turn a java.net.Proxy into settings tagged with an origin, and split a host
 * string into hostname and optional port. Each method stands alone, and the null and empty-input
 * cases mostly return null or an empty result instead of throwing.
 */
package com.vmware.ph.client.common.ps.discovery;

import com.google.common.net.InternetDomainName;
import com.vmware.ph.client.common.ps.ProxySettingsWithOrigin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
   private static final Logger log = LoggerFactory.getLogger(Utils.class);
   // How long the PAC script check waits to connect, and then for each read
   static final int PAC_CHECK_TIMEOUT_MILLIS = 10 * 1000;

   /**
    * Obtains the node fully qualified name by name service.
    * @return fully qualified name
    * @throws UnknownHostException
    */
   public static String obtainFqdn() throws UnknownHostException {
      // Resolves the local host through the name service and returns its canonical name, which may
      // be a plain IP string if no name is found.
      return InetAddress.getLocalHost().getCanonicalHostName();
   }

   /**
    * @return the domain left after removing the first label of the given name,
    * or null if there is no such domain or it is a public one.
    *
    * Example:
    * Input: "host.network.com"
    * Output: "network.com"
    *
    * Input: "host.com.au"
    * Output: null
    *
    * Input: "example.com"
    * Output: null
    */
   public static String getNextLevelNonPublicDomain(String domain) {
      log.trace("Getting the next level non-public domain for {}", domain);
      if (domain == null) {
         return null;
      }

      // Trims the input and strips every leading and trailing dot, so " .host.network.com. "
      // becomes host.network.com.
      StringBuilder domainCleared = new StringBuilder(domain.trim());

      while (domainCleared.length() > 0 && domainCleared.charAt(0) == '.') {
         domainCleared.deleteCharAt(0);
      }

      while (domainCleared.length() > 0 && domainCleared.charAt(domainCleared.length() - 1) == '.') {
         domainCleared.deleteCharAt(domainCleared.length() - 1);
      }

      // A string of only dots or spaces becomes empty here and yields null.
      if (domainCleared.length() == 0) {
         return null;
      } else { // length of at least 1
         // Drops the first label up to and including the first dot; a single label with no dot has
         // no parent and yields null.
         int dotIndex = domainCleared.indexOf(".");
         if (dotIndex != -1) {
            domainCleared.delete(0, dotIndex + 1);
         } else {
            return null;
         }

         // Return the next level domain if it is not a public one.
         log.trace("Possible next level domain is {}", domainCleared);
         // InternetDomainName.from throws IllegalArgumentException for a name that is not a valid
         // domain, and that exception reaches the caller.
         InternetDomainName idn = InternetDomainName.from(domainCleared.toString());
         // Example: network.com has a parent and is not a public suffix, so it is returned; com.au
         // is a public suffix, so the result is null.
         if (idn.hasParent() && !idn.isPublicSuffix()) {
            log.trace("It is not public, returning it.");
            return domainCleared.toString();
         } else {
            log.trace("It is a public domain.");
         }
      }

      log.trace("No next level non-public domain found");

      return null;
   }

   /**
    * Returns true only when a direct GET of the script URL answers 200; network errors are thrown
    * as IOException to the caller.
    */
   public static boolean checkPacAvailability(URL scriptUrl) throws IOException {
      log.debug("Checking availability of a PAC script with URL {}", scriptUrl);
      if (scriptUrl == null) {
         return false;
      }

      HttpURLConnection conn = null;
      try {
         // Connects without any proxy, so the check tests direct reachability from this host; the
         // cast assumes an http or https URL.
         conn = (HttpURLConnection) scriptUrl.openConnection(Proxy.NO_PROXY);
         conn.setInstanceFollowRedirects(true);
         conn.setConnectTimeout(PAC_CHECK_TIMEOUT_MILLIS);
         conn.setReadTimeout(PAC_CHECK_TIMEOUT_MILLIS);
         conn.setRequestProperty("accept", "application/x-ns-proxy-autoconfig");
         int responseCode = conn.getResponseCode();
         log.debug("HTTP connection to PAC script returned code {}", responseCode);
         // Redirects are followed, so the code checked here is the final one after any redirect.
         return responseCode == HttpURLConnection.HTTP_OK;
      } finally {
         if (conn != null) {
            // The connection is always disconnected, whether a code came back or an exception was
            // thrown.
            conn.disconnect();
         }
      }
   }

   /**
    * Returns null for a null or blank domain.
    */
   public static URL constructDnsWpadScriptUrl(String domain) throws MalformedURLException {
      log.trace("Constructing DNS WPAD PAC script URL for domain {}", domain);
      if (domain == null) {
         return null;
      }

      StringBuilder urlString = new StringBuilder(domain.trim());
      if (urlString.length() == 0) {
         return null;
      }

      // Only one leading and one trailing dot or slash are removed.
      if (urlString.charAt(0) == '.' || urlString.charAt(0) == '/') {
         urlString.deleteCharAt(0);
      }
      if (urlString.length() == 0) {
         return null;
      }

      if (urlString.charAt(urlString.length() - 1) == '.' || urlString.charAt(urlString.length() - 1) == '/') {
         urlString.deleteCharAt(urlString.length() - 1);
      }

      String result = urlString.insert(0, "http://wpad.").append("/wpad.dat").toString();
      log.trace("DNS WPAD script URL constructed: {}", result);
      return new URL(result);
   }

   /**
    * Turns a java.net.Proxy into at most one settings object, with the given strategy name as
    * origin and no credentials.
    */
   public static List<ProxySettingsWithOrigin> toProxySettings(Proxy javaProxy, String strategyName) {
      SocketAddress address = javaProxy.address();

      // Only an InetSocketAddress yields settings; getHostString returns the host as given,
      // without a reverse lookup.
      if (address instanceof InetSocketAddress) {
         InetSocketAddress inetAddress = (InetSocketAddress) address;

         ProxySettingsWithOrigin ps = new ProxySettingsWithOrigin(inetAddress.getHostString(), inetAddress.getPort(), null, null,
               strategyName);
         return Collections.singletonList(ps);
      } else if (address != null) {
         log.debug("Unexpected proxy address: " + address);
      }

      return Collections.emptyList();
   }

   /**
    * Result of parseHost; either field may be null when it was missing or could not be parsed.
    */
   public static class HostAndPort {
      private final String hostname;
      private final Integer port;

      public HostAndPort(String hostname, Integer port) {
         this.hostname = hostname;
         this.port = port;
      }

      public String getHostname() {
         return hostname;
      }

      /**
       * Falls back to defaultValue only when no port was parsed, so with a parsed port 8080 and a
       * default of 80 it returns 8080.
       */
      public Integer getPort(int defaultValue) {
         return port != null ? port : defaultValue;
      }
   }

   /**
    * A null input gives a HostAndPort with null hostname and null port.
    */
   public static HostAndPort parseHost(String host) {
      log.debug("Parsing host: {}", host);
      if (host == null) {
         return new HostAndPort(null, null);
      }

      int ipV6leftBracketIndex = host.indexOf('[');
      int ipv6rightBracketIndex = host.indexOf(']');

      String hostname = null;
      Integer port = null;

      // Bracket form applies only when a '[' comes before the first ']'; otherwise the string is
      // split on colons.
      if (ipV6leftBracketIndex >= 0 && ipV6leftBracketIndex < ipv6rightBracketIndex) {
         log.debug("The host is in IPv6 format '[IPv6_addr]:port'");
         // Spaces are removed inside the brackets, and empty brackets give a null hostname.
         hostname = host.substring(ipV6leftBracketIndex + 1, ipv6rightBracketIndex).replaceAll(" ", "");
         if (hostname.isEmpty()) {
            hostname = null;
         }

         // The port is whatever follows the first colon after ']'; for "[::1]:8080" this gives
         // hostname ::1 and port 8080.
         int colonIndex = host.indexOf(':', ipv6rightBracketIndex + 1);
         if (colonIndex != -1) {
            String portString = host.substring(colonIndex + 1).trim();
            try {
               // A port that is not a number, such as "[::1]:abc", is logged, and the port stays
               // null.
               port = Integer.valueOf(portString);
            } catch(NumberFormatException e) {
               log.debug("Couldn't parse port: '{}'", portString);
            }
         }
      } else {
         log.debug("The host is in IPv4 format 'host:port'");
         // Example: "proxy:8080" gives proxy and 8080, ":8080" gives a null hostname with port
         // 8080, and "proxy:x" gives proxy with a null port.
         final String[] serverParts = host.split(":");
         if (serverParts.length > 0) {
            hostname = serverParts[0].trim();
            if (hostname.isEmpty()) {
               hostname = null;
            }

            // Only the second part is read; any further colon-separated parts are ignored.
            if (serverParts.length > 1) {
               String portString = serverParts[1].trim();
               try {
                  port = Integer.valueOf(portString);
               } catch(NumberFormatException e) {
                  log.debug("Couldn't parse port: '{}'", portString);
               }
            }
         }
      }

      log.debug("Parsed as hostname: {}, port: {}", hostname, port);
      return new HostAndPort(hostname, port);
   }
}
