/*
 * Reads each user hive's Internet Settings ProxyServer value through the injected WinRegistry and
 * turns it into proxy settings with origin "Registry". For every subkey from getUserHkeys, a value
 * with several ';'-separated parts or any '=' is split by protocol, and only the https and then
 * http entries are kept. A plain "host:port" value is used as it is. Utils.parseHost splits host
 * and port, and 443 fills in a missing port. Results from all users are merged without duplicates,
 * in discovery order.
 */
package com.vmware.ph.client.common.extensions.ps.discovery;

import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOrigin;
import com.vmware.ph.client.common.extensions.ps.ProxySettingsWithOriginProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinRegistryProxyProvider implements ProxySettingsWithOriginProvider {

   private static final Logger log = LoggerFactory.getLogger(WinRegistryProxyProvider.class);

   private static final String REG_PROXY_SETTINGS_KEY_REL_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
   private static final String REG_PROXY_SERVER_VALUE_NAME = "ProxyServer";
   /**
    * Used when the registry value names a host without a port; for example, "proxy.lan" yields
    * port 443.
    */
   public static final int DEFAULT_HTTP_TUNNEL_PROXY_PORT = 443;

   private final WinRegistry registry;

   public WinRegistryProxyProvider(WinRegistry registry) {
      this.registry = registry;
   }

   @Override
   public Collection<ProxySettingsWithOrigin> getOptions() {
      Set<ProxySettingsWithOrigin> result = new LinkedHashSet<>();

      for (String userHkey : registry.getUserHkeys()) {
         String key = userHkey + "\\" + REG_PROXY_SETTINGS_KEY_REL_PATH;
         String proxyServer = registry.getHkeyUsersStringValue(key, REG_PROXY_SERVER_VALUE_NAME);
         result.addAll(extractHttpsProxySettings(proxyServer));
      }

      // Building this message calls getUserHkeys again, so the registry is queried a second time.
      if (result.size() == 0) {
         log.info("Didn't find any proxy settings in the "
               + "HKEY_USERS\\" + Arrays.toString(registry.getUserHkeys().toArray())
               + "\\" + REG_PROXY_SETTINGS_KEY_REL_PATH + " and value:'"
               + REG_PROXY_SERVER_VALUE_NAME
               + "\nHopefully other proxy auto-discovery strategies will find a proxy.");
      }

      log.debug("WinRegistry strategy yielded {}.", result);
      return result;
   }

   private List<ProxySettingsWithOrigin> extractHttpsProxySettings(String proxyServer) {
      List<ProxySettingsWithOrigin> result = new ArrayList<>();
      if (StringUtils.isBlank(proxyServer)) {
         return result;
      }
      // The value is either a single "host:port" used for all protocols, or a ';'-separated
      // list of "protocol=host:port" entries, e.g. "http=host1:80;ftp=host2:1080".
      String[] byProtocolParts = proxyServer.split(";");
      // For example, "proxy:8080" is one part with no '=' and becomes a single entry, while
      // "http=h1:80;https=h2:8443" takes the per-protocol branch.
      if (byProtocolParts.length == 1 && !byProtocolParts[0].contains("=")) {
         // If no proxy per protocol is specified, and is only one proxy server {@code byProtocolParts[0]} is the
         // proxy for all protocols
         result.addAll(toProxySettings(byProtocolParts[0]));
      } else {
         Map<String, String> proxyByProtocol = new HashMap<>();
         for (String part : byProtocolParts) {
            // Parts without exactly one '=' are skipped, such as "ftp" or "a=b=c". A repeated
            // protocol keeps its last value. Protocol names are trimmed and lowercased, so "HTTPS
            // " matches "https".
            String[] protocolAndProxy = part.split("=");
            if (protocolAndProxy.length == 2) {
               proxyByProtocol.put(protocolAndProxy[0].trim().toLowerCase(), protocolAndProxy[1]);
            }
         }
         log.debug("Extracted proxies by protocol: {}", proxyByProtocol);

         // https is added before http, so "http=h1:80;https=h2:8443" yields h2:8443 and then
         // h1:80. A missing protocol gives null, which toProxySettings turns into an empty list.
         result.addAll(toProxySettings(proxyByProtocol.get("https")));
         result.addAll(toProxySettings(proxyByProtocol.get("http")));
      }
      return result;
   }

   private List<ProxySettingsWithOrigin> toProxySettings(String proxyServer) {
      List<ProxySettingsWithOrigin> result = new ArrayList<>();
      if (StringUtils.isBlank(proxyServer)) {
         return result;
      }

      log.debug("Parsing proxy server string '{}' ...", proxyServer);
      Utils.HostAndPort hap = Utils.parseHost(proxyServer);
      // A value with no usable host, such as ":8080", parses to a null hostname and adds nothing.
      if (hap.getHostname() != null) {
         result.add(new ProxySettingsWithOrigin(hap.getHostname(), hap.getPort(DEFAULT_HTTP_TUNNEL_PROXY_PORT), null, null, "Registry"));
      }

      log.debug("Converted registry proxy string {} to {}.", proxyServer, result);
      return result;
   }
}
