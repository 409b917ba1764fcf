package com.vmware.ph.nonintrusivecollector.ph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts proxy server settings from the Windows registry.
 */
public class WinRegistryProxyProvider implements ProxySettingsProvider {

   private final static Logger log = LoggerFactory.getLogger(WinRegistryProxyProvider.class);

   private static final String REG_PROXY_SETTINGS_KEY_REL_PATH =
         "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

   private static final String REG_PROXY_SERVER_VALUE_NAME = "ProxyServer";

   // Proxy servers are configured in ProxyServer as a string in the form
   // host:port, or, when multiple protocols are configured, in the form
   // {protocol}={...proxy...};{protocol}={...proxy...}
   // Port 443 is assumed when no valid port is given, since the traffic is
   // https.
   public static final int DEFAULT_HTTP_TUNNEL_PROXY_PORT = 443;

   private final WinRegistry registry;

   public WinRegistryProxyProvider(WinRegistry registry) {
      this.registry = registry;
   }

   @Override
   public Collection<ProxySettingsWithOrigin> getOptions() {
      Set<ProxySettingsWithOrigin> result = new LinkedHashSet<>();
      // Every user hive under HKEY_USERS is scanned, since the proxy is set per user.
      for (String userHkey : registry.getUserHkeys()) {
         String key = userHkey + "\\" + REG_PROXY_SETTINGS_KEY_REL_PATH;

         String proxyServer = registry.getHkeyUsersStringValue(key, REG_PROXY_SERVER_VALUE_NAME);
         result.addAll(extractHttpsProxySettings(proxyServer));
      }
      return result;
   }

   private List<ProxySettingsWithOrigin> extractHttpsProxySettings(String proxyServer) {
      List<ProxySettingsWithOrigin> result = new ArrayList<>();

      if (StringUtils.isBlank(proxyServer)) {
         return result;
      }
      // A single part without "=" is one proxy for all protocols,
      // otherwise the proxies are mapped by protocol
      String[] byProtocolParts = proxyServer.split(";");
      // "proxy:8080" is one proxy for all protocols; "http=a:80;https=b:443" is mapped per
      // protocol.
      if (byProtocolParts.length == 1 && !byProtocolParts[0].contains("=")) {
         result.addAll(toProxySettings(byProtocolParts[0]));
      } else {
         Map<String, String> proxyByProtocol = new HashMap<>();
         // each part holds the proxy for one protocol
         for (String part : byProtocolParts) {
            // split off protocol from proxy
            String[] protocolAndProxy = part.split("=");
            // Parts without exactly one "=", such as "ftp" or "a=b=c", are skipped.
            if (protocolAndProxy.length == 2) {
               // Protocol names are trimmed and lowercased so "HTTPS" matches; a repeated protocol
               // keeps its last proxy.
               proxyByProtocol.put(protocolAndProxy[0].trim().toLowerCase(), protocolAndProxy[1]);
            }
         }

         log.debug("Extracted proxies by protocol: {}", proxyByProtocol);
         // The https proxy is listed before the http one, since the traffic is https; a missing
         // entry yields nothing.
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
      log.debug("Converting {} to a proxy server ...", proxyServer);
      // "proxy:8080" gives host "proxy" and port 8080; "proxy" alone or "proxy:abc" gives port
      // 443.
      String[] serverParts = proxyServer.split(":");
      String hostname = serverParts[0].trim();
      // A value like ":8080" has an empty host and produces no settings.
      if (!hostname.isEmpty()) {
         int port = DEFAULT_HTTP_TUNNEL_PROXY_PORT;
         if (serverParts.length > 1) {
            port = NumberUtils.toInt(serverParts[1].trim(), DEFAULT_HTTP_TUNNEL_PROXY_PORT);
         }
         result.add(new ProxySettingsWithOrigin(hostname, port, null, null, "Registry"));
      }
      log.debug("Converted registry proxy string {} to {}.", proxyServer, result);
      return result;
   }

}
