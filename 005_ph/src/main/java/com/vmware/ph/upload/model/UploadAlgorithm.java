package com.vmware.ph.upload.model;

/**
 * The protocol of an upload server.
 */
public enum UploadAlgorithm {
   JSCAPE_REST_v8
}
