package com.vmware.ph.client.api.exceptions;

/**
 * Indicates that a failure to write to the audit file (happens during {@code PhClient.add} - if the payload auditing is enabled ({@link com.vmware.ph.client.api.impl.PhClientBuilder#setPayloadAuditPersister(com.vmware.ph.common.audit.PayloadAuditPersister) PhClientBuilder.setPayloadAuditPersister}) then {@code PhClient.add} will attempt to write to the audit file; note that only this call will throw an exception - if a failure later occurs during an upload there will not be a knowledge about it available to the PhClient API user)
 *
 * This is a runtime exception, so it is the API client's responsibility to handle (or not handle) it, but not required
 */
public class AuditFileWritingFailedException extends RuntimeException {
   private static final long serialVersionUID = 1;

   public AuditFileWritingFailedException() {
      super();
   }

   public AuditFileWritingFailedException(final String message) {
      super(message);
   }

   public AuditFileWritingFailedException(final Throwable t) {
      super(t);
   }
}
