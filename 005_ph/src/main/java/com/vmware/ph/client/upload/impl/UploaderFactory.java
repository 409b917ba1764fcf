/*
 * Builds an Uploader for one upload server by switching on the server's algorithm. The
 * JSCAPE_REST_v8 case constructs an UploaderImpl from the server's protocol, host, port,
 * credentials and chunk size, together with the caller's proxy settings, progress listener and
 * resume limit. Any other algorithm throws Bug instead of returning an uploader.
 */
package com.vmware.ph.client.upload.impl;

import com.vmware.ph.client.upload.impl.http.js8.UploaderImpl;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.client.upload.TransferProgressListener;
import com.vmware.ph.client.upload.Uploader;
import com.vmware.ph.upload.UploaderAbstractFactory;
import com.vmware.ph.upload.model.UploadAlgorithm;
import com.vmware.ph.upload.model.UploadServerInfo;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * A factory that creates Uploaders as specified by the parameters.
 */
public class UploaderFactory implements UploaderAbstractFactory {
   /**
    * Instantiates an Uploader for the algorithm of the given server.
    * 
    * @see com.vmware.ph.upload.UploaderAbstractFactory#buildUploader(UploadServerInfo,
    *      ProxySettings, TransferProgressListener, int, HttpConnectionConfig)
    */
   @Override
   public Uploader buildUploader(UploadServerInfo serverInfo, ProxySettings proxySettings,
         TransferProgressListener progressListener, int maxResumesBeforeFailure,
         HttpConnectionConfig connectionConfig) {

      UploadAlgorithm alg = serverInfo.algorithm;
      // The single-string constructor splits "user:password" at the first colon, so "svc:pw"
      // yields user name "svc" and password "pw", which are passed to the uploader separately.
      UsernamePasswordCredentials creds = new UsernamePasswordCredentials(serverInfo.credentials);
      String deploymentTypeFolderPrefix = "";

      Uploader proposedUploader = null;

      switch (alg) {
      case JSCAPE_REST_v8:
         proposedUploader = new UploaderImpl(serverInfo.urlProtocol,
               serverInfo.urlHost, serverInfo.urlPort, creds.getUserName(),
               creds.getPassword(), serverInfo.chunkSize, proxySettings,
               deploymentTypeFolderPrefix, progressListener,
               maxResumesBeforeFailure);
         break;
      default:
         // Failing here means the method never returns null, since the default uploader is
         // replaced or an exception is raised.
         throw new Bug("Algorithm " + alg + " is not implemented.");
      }

      return proposedUploader;
   }

}
