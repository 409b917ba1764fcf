package com.vmware.ph.client.common.extensions.ps.discovery;

import com.google.common.net.InternetDomainName;
import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOrigin;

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
    * Obtains Fully Qualified Domain Name from localhost address.
    *
    * @return fqdn
    * @throws UnknownHostException
    */
   public static String obtainFqdn() throws UnknownHostException {
      InetAddress localAddress = InetAddress.getLocalHost();
      String fqdn = localAddress.getCanonicalHostName();
      String localIP = localAddress.getHostAddress();

      // This equality check returns true when FQDN can not be obtained
      return fqdn.equalsIgnoreCase(localIP) ? null : fqdn;
   }

   /**
    * Gets the next level domain, but only if it has a parent and is not a public suffix.
    *
    * Examples: example.com -- null, example.eng.lan -- eng.lan, pl.example.eng.lan --
    * example.eng.lan
    *
    * @param domain
    * @return The next level domain if it has a parent and is non-public, otherwise null.
    */
   public static String getNextLevelNonPublicDomain(String domain) {
      log.trace("Getting the next level non-public domain for {}", domain);
      if (domain == null) {
         return null;
      }
      // trim and remove the leading and trailing dots
      StringBuilder domainCleared = new StringBuilder(domain.trim());
      while (domainCleared.length() > 0 && domainCleared.charAt(0) == '.') {
         domainCleared.deleteCharAt(0);
      }
      while (domainCleared.length() > 0 && domainCleared.charAt(domainCleared.length() - 1) == '.') {
         domainCleared.deleteCharAt(domainCleared.length() - 1);
      }
      if (domainCleared.length() == 0) {
         return null;
      }

      int dotIndex = domainCleared.indexOf(".");
      if (dotIndex != -1) { // remove current level
         domainCleared.delete(0, dotIndex + 1);
         log.trace("Possible next level domain is {}", domainCleared);
         InternetDomainName idn = InternetDomainName.from(domainCleared.toString());
         if (idn.hasParent() && !idn.isPublicSuffix()) {
            log.trace("It is not public, returning it.");
            return domainCleared.toString();
         }
         log.trace("It is a public domain.");
      }
      log.trace("No next level non-public domain found");
      return null;
   }

   /**
    * If provided url does not timeout and the return HTTP code is Successful.OK (i.e 200) then we
    * can consider it available.
    *
    * @param scriptUrl
    * @return whether we can consider this PAC script available
    * @throws IOException
    */
   public static boolean checkPacAvailability(URL scriptUrl) throws IOException {
      log.debug("Checking availability of a PAC script with URL {}", scriptUrl);
      if (scriptUrl == null) {
         return false;
      }
      HttpURLConnection conn = null;
      try {
         conn = (HttpURLConnection) scriptUrl
               .openConnection(Proxy.NO_PROXY);
         conn.setInstanceFollowRedirects(true);
         conn.setConnectTimeout(PAC_CHECK_TIMEOUT_MILLIS);
         conn.setReadTimeout(PAC_CHECK_TIMEOUT_MILLIS);
         conn.setRequestProperty("accept", "application/x-ns-proxy-autoconfig");
         int responseCode = conn.getResponseCode();
         log.debug("HTTP connection to PAC script returned code {}", responseCode);
         return responseCode == HttpURLConnection.HTTP_OK;
      } finally {
         if (conn != null) {
            conn.disconnect();
         }
      }
   }

   /**
    * Constructs WPAD script URL for a given domain. In case domain is null or empty string null is
    * returned.
    *
    * @return PAC script URL for null domain or empty string returns null.
    *
    */
   public static URL constructDnsWpadScriptUrl(String domain) throws MalformedURLException {
      log.trace("Constructing DNS WPAD PAC script URL for domain {}", domain);
      if (domain == null) {
         return null;
      }
      // trim and remove one leading and one trailing dot or slash
      StringBuilder urlString = new StringBuilder(domain.trim());
      if (urlString.length() == 0) {
         return null;
      }

      if (urlString.charAt(0) == '.' || urlString.charAt(0) == '/') {
         urlString.deleteCharAt(0);
      }
      if (urlString.length() == 0) {
         return null;
      }
      if (urlString.charAt(urlString.length() - 1) == '.'
            || urlString.charAt(urlString.length() - 1) == '/') {
         urlString.deleteCharAt(urlString.length() - 1);
      }

      String result = urlString.insert(0, "http://wpad.").append("/wpad.dat").toString();

      log.trace("DNS WPAD script URL constructed: {}", result);
      return new URL(result);
   }

   public static List<ProxySettingsWithOrigin> toProxySettings(Proxy javaProxy, String strategyName) {
      SocketAddress address = javaProxy.address();
      if (address instanceof InetSocketAddress) {
         InetSocketAddress inetAddress = (InetSocketAddress) address;
         ProxySettingsWithOrigin ps = new ProxySettingsWithOrigin(inetAddress.getHostString(), inetAddress.getPort(),
               null, null, strategyName);
         return Collections.singletonList(ps);
      } else {
         if (address != null) {
            log.debug("Unexpected proxy address: " + address);
         }
         return Collections.emptyList();
      }
   }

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

      public Integer getPort(int defaultValue) {
         return port != null ? port : defaultValue;
      }
   }

   /**
    * Parse host and port from the string host:port, supports both IPv6 and IPv4 addresses.
    */
   public static Utils.HostAndPort parseHost(String host) {

      log.debug("Parsing host: {}", host);

      if (host == null) {
         return new Utils.HostAndPort(null, null);
      }

      int ipV6leftBracketIndex = host.indexOf('[');
      int ipv6rightBracketIndex = host.indexOf(']');

      String hostname = null;
      Integer port = null;

      if (ipV6leftBracketIndex >= 0 && ipV6leftBracketIndex < ipv6rightBracketIndex) {
         // IPv6 case
         log.debug("The host is in IPv6 format '[IPv6_addr]:port'");
         hostname = host.substring(ipV6leftBracketIndex + 1, ipv6rightBracketIndex)
               .replaceAll(" ", "");
         if (hostname.isEmpty()) {
            hostname = null;
         }
         int colonIndex = host.indexOf(':', ipv6rightBracketIndex + 1);
         if (colonIndex != -1) {
            String portString = host.substring(colonIndex + 1).trim();
            try {
               port = Integer.valueOf(portString);
            } catch (NumberFormatException e) {
               log.debug("Couldn't parse port: '{}'", portString);
            }
         }
      } else {
         // IPv4 case
         log.debug("The host is in IPv4 format 'host:port'");
         String[] serverParts = host.split(":");
         if (serverParts.length > 0) {
            hostname = serverParts[0].trim();
            if (hostname.isEmpty()) {
               hostname = null;
            }
            if (serverParts.length > 1) {
               String portString = serverParts[1].trim();
               try {
                  port = Integer.valueOf(portString);
               } catch (NumberFormatException e) {
                  log.debug("Couldn't parse port: '{}'", portString);
               }
            }
         }
      }

      log.debug("Parsed as hostname: {}, port: {}", hostname, port);
      return new Utils.HostAndPort(hostname, port);
   }
}
