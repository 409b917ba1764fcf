package com.vmware.ph.collect.vim;

import com.vmware.ph.common.HttpClientBuilder;
import com.vmware.ph.common.MoRef;
import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.ph.utils.Exceptions;
import com.vmware.ph.utils.StringUtil;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.host.VirtualNic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsxCfgInfoCollector {

   private static final Logger log = LoggerFactory.getLogger(EsxCfgInfoCollector.class);

   private final SessionManager sessionManager;
   private final byte[] certificate;
   private final String[] availableIps;

   public EsxCfgInfoCollector(VcServerView vcView, HostSystem host) {
      sessionManager = vcView.createStub(
            SessionManager.class,
            new MoRef(SessionManager.class, "SessionManager")
      );

      VirtualNic[] hostNics =
            InventoryScanner.getHostManagementInterfaces(host, vcView);
      if (hostNics == null) {
         // no management NIC is known: there is no address to download from
         hostNics = new VirtualNic[0];
      }
      this.availableIps = new String[hostNics.length];
      for (int i = 0; i < hostNics.length; i++) {
         this.availableIps[i] = hostNics[i].getSpec().getIp().getIpAddress();
      }

      this.certificate = host.getConfig().getCertificate();
   }

   /**
    * Accesses an URL using the specified generic ticket to authenticate and a
    * certificate of the host being accessed.
    *
    * The returned HTTP response must be consumed and closed by the caller so that
    * it does not block/leak resources.
    *
    * @param accessUrl
    *       the URL to retrieve the response from. The host part of it can be
    *       either an IP address or a hostname.
    * @param certificate
    *       the certificate of the host being accessed.
    * @param accessTicket
    *       the ticket to authenticate the HTTP request with.
    * @return the HTTP response to the request, as returned by the host being
    *       accessed.
    */
   private HttpResponse accessUrl(String accessUrl, byte[] certificate, SessionManager.GenericServiceTicket accessTicket)
           throws ClientProtocolException, IOException {
      HttpClient client;
      try {
         // SingleHostTrustStrategy trusts only the certificate of the host being accessed
         SingleHostTrustStrategy trustStrategy = new SingleHostTrustStrategy(certificate, accessUrl);
         client = createHttpClient(accessUrl, trustStrategy, trustStrategy);

         HttpGet httpGet = new HttpGet(accessUrl);
         httpGet.setHeader("Cookie", "vmware_cgi_ticket=" + accessTicket.getId());

         return client.execute(httpGet);
      } catch (KeyManagementException | UnrecoverableKeyException |
              NoSuchAlgorithmException | KeyStoreException | CertificateException e) {
         // all of these are wrapped into a single IOException
         String message = "FAILED connecting to URL " + accessUrl + " the support data" +
                 " for this host will not be" +
                 " downloaded.";
         log.error(message, e);
         throw new IOException(message, e);
      }
   }

   protected HttpClient createHttpClient(String accessUrl, TrustStrategy trustStrategy, X509HostnameVerifier hostNameVerifier ) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, MalformedURLException {
      URL url = new URL(accessUrl);
      SSLSocketFactory ssf = ProtocolConfiguredSSLSocketFactory.createSslSocketFactory(
              trustStrategy, hostNameVerifier, ProtocolConfiguredSSLSocketFactory.TLS_ONLY_ENABLED_PROTOCOLS);

      SchemeRegistry schemeRegistry = new SchemeRegistry();

      int port = (url.getPort() > 0) ? url.getPort() : 443;
      log.trace("Setting up SSL connection for url '" + accessUrl + "', the protocol is '" + url.getProtocol()  +"' the port is '" + port + "'");
      schemeRegistry.register(new Scheme(url.getProtocol(), port, ssf));

      ClientConnectionManager ccm = new BasicClientConnectionManager(schemeRegistry);

      HttpClient result = new DefaultHttpClient(ccm);
      result.getParams().setIntParameter("http.socket.timeout", HttpClientBuilder.DEFAULT_SOCKET_TIMEOUT_IN_MILLIS);
      result.getParams().setIntParameter("http.connection.timeout", HttpClientBuilder.DEFAULT_CONNECTION_TIMEOUT_IN_MILLIS);
      return result;
   }

   /*
    * Downloads the esxcfg-info XML of the host and writes it to the given file.
    */
   public void retrieveConfigXml(File destinationFile) {
      Exceptions.traceEntering(log);

      // try downloading the data through each of the available IP addresses
      // until one succeeds
      for (String ipAddress: availableIps) {
         String address = "https://" + ipAddress + "/cgi-bin/esxcfg-info.cgi?xml";

         log.debug("Requesting service ticket for esxcfg xml via {} ...", address);
         SessionManager.HttpServiceRequestSpec spec = new SessionManager.HttpServiceRequestSpec();
         spec.setUrl(address);

         try {
            SessionManager.GenericServiceTicket serviceTicket =
                  sessionManager.acquireGenericServiceTicket(spec);
            log.debug("Acquired generic service ticket for URL '{}' with id: '{}'",
                    spec.getUrl(), StringUtil.trimMiddle(serviceTicket.getId(), 3, 3));

            log.debug("Requesting service ticket for esxcfg xml via {} DONE, " +
                        "ticket for {} is {}", address, spec.getUrl(),
                    StringUtil.trimMiddle(serviceTicket.getId(), 3, 3));

            downloadSupportData(address, serviceTicket, destinationFile);
               /* the download succeeded, the other IP addresses are not tried */
            return;
         }
         /* In case we have problems with one IP address, we try with the next */
         catch (Exception e) {
            log.warn("Could not get cgi-bin/esxcfg-info.cgi?xml via IP "
                    + ipAddress, e);
         }
      }
   }

   protected void downloadSupportData(String esxAccessUrl,
                                      SessionManager.GenericServiceTicket esxAccessTicket,
                                      File destinationFile) throws IOException {

      assert null != destinationFile;

      log.debug("Requesting to download data. Request address is " + esxAccessUrl);
      HttpResponse response = accessUrl(esxAccessUrl, certificate, esxAccessTicket);
      log.debug("Request to download data received response: " +
              response.getStatusLine());
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
         HttpClientUtils.closeQuietly(response);
         throw new IOException("Downloading " + esxAccessUrl + " failed: " + response.getStatusLine());
      }

      destinationFile.getAbsoluteFile().getParentFile().mkdirs();
      OutputStream out;
      try {
         out = new FileOutputStream(destinationFile);
      } catch (IOException e) {
         HttpClientUtils.closeQuietly(response);
         throw e;
      }

      try {
         long contentLength = response.getEntity().getContentLength();
         String destPathName = destinationFile.getAbsolutePath();
         log.debug("Writing data to file {}, expected data file size (as reported" +
                 " by the HTTP response body length) is (negative means \"don't know\"){}.",
                 destPathName, contentLength);
         long totalRead = IOUtils.copyLarge(response.getEntity().getContent(), out);
         log.debug("Writing data to file completed. Read {} bytes from HTTP " +
                 "stream, expected {}, read {}",
                 destPathName, totalRead, contentLength);
      } finally {
         HttpClientUtils.closeQuietly(response);
         out.flush();
         out.close();
      }
   }

}
