package com.vmware.ph.collect.vim;

import com.vmware.ph.dataset.FileListFilter;

import java.io.File;

interface SupportBundleFilter {

   /**
    * Updates the provided files filter so that it accepts the files located in
    * the provided support bundle root directory and its subdirectories that
    * this collector considers eligible.
    *
    * @param filesFilter
    *       a files filter to be updated.
    * @param supportBundleRootDirectory
    *       the root directory of an extracted support bundle.
    */
   void applyFilter(FileListFilter filesFilter, File supportBundleRootDirectory);

}
