package com.vmware.ph.upload.model;

/**
 * Where and how to upload: the server's protocol, address, credentials ({@code user[@domain]:password}) and the
 * size of each uploaded chunk.
 */
public class UploadServerInfo {
   public UploadAlgorithm algorithm;
   public String credentials;
   public String urlProtocol;
   public String urlHost;
   public int urlPort;
   public long chunkSize;
}
