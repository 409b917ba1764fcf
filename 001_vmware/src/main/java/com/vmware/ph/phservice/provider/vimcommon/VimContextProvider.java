package com.vmware.ph.phservice.provider.vimcommon;

/**
 * Provider that is responsible for providing the VIM context.
 */
@Deprecated
public interface VimContextProvider {
   /**
    * Returns the VIM context.
    */
   VimContext getVimContext();
}
