package com.vmware.ph.common;

/**
 * Type of SSL trust established between system components.
 * 
 */
public enum SslTrustType {

    /**
     * Instruct system components to tentatively determine the appropriate type
     * of SSL trust based on the specific situation.
     */
    AUTO,

    /**
     * Instruct system components to create/establish SSL trust based on
     * verifying the server SSL certificate before establishing SSL trust.
     */
    TRUST_SERVER_CERTIFICATE,

    /**
     * Instruct system components to create/establish SSL trust based on
     * verifying the server SSL certificate thumbprint before establishing SSL
     * trust.
     */
    TRUST_THUMBPRINT,

    /**
     * Instruct system components to create/establish SSL trust to the server
     * without any verification or validation and simply trusting it (not
     * recommended because it makes man-in-the-middle attacks possible).
     */
    TRUST_ALL
}
