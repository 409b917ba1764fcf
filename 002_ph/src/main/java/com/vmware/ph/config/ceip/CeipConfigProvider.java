package com.vmware.ph.config.ceip;

/**
 * Provides local configuration about the user opting-in for CEIP.
 *
 */
public interface CeipConfigProvider {
	/**
	 * Checks whether the user has opted-in for sending usage analytics.
	 * @return whether the user wants to send usage analytics.
	 */
	boolean isCeipEnabled();
}
