/*
 * Adapts AbstractUploader to the HTTP upload path. Each uploadOverride call turns the proxy
 * settings into an HttpHost with credentials, builds a fresh HttpUploader and sends the file to
 * the parent folder of remoteFile under remoteFile's name.
 */
package com.vmware.ph.client.upload.impl.http.js7;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.client.upload.TransferProgressListener;
import com.vmware.ph.client.upload.impl.AbstractUploader;

import java.io.File;

import org.apache.http.HttpHost;

public class UploaderImpl extends AbstractUploader {

   public UploaderImpl(String protocol, String host, int port, String username, String password, long chunkSize, ProxySettings ps, String deploymentTypeFolderPrefix, TransferProgressListener progressListener, int maxResumesBeforeFailure) {
      super(protocol, host, port, username, password, chunkSize, ps, deploymentTypeFolderPrefix, progressListener, maxResumesBeforeFailure);
   }

   @Override
   public void uploadOverride(File file, File remoteFile, boolean shouldCreateFolder, ProxySettings ps) throws Exception {
      String proxyHostname = null;
      String proxyPass = null;
      String proxyUser = null;
      int proxyPort;
      HttpHost proxy = null;
      // Without ProxySettings all proxy values stay null and the connection is direct.
      if(ps != null) {
         proxyHostname = ps.getHostname();
         proxyPort = ps.getPort();
         proxy = new HttpHost(proxyHostname, proxyPort);
         proxyPass = ps.getPassword();
         proxyUser = ps.getUsername();
      }

      // getUsernameWithoutDomain and getDomainOnly split the stored username into the login user
      // and domain, and uploadState is passed on as the progress listener.
      HttpUploader httpUploader = new HttpUploader(host, port, getUsernameWithoutDomain(username), /*domain*/ getDomainOnly(username),
         password, proxy, proxyUser, proxyPass
      );
      // Convert to Unix path if needed
      String unixFolder = toUnixPathIfNeeded(remoteFile.getParentFile().getPath());
      httpUploader.upload(file, shouldCreateFolder, unixFolder, remoteFile.getName(), uploadState);
   }
}
