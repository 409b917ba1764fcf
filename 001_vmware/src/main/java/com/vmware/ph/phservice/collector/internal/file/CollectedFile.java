package com.vmware.ph.phservice.collector.internal.file;

import com.google.common.base.Function;
import com.vmware.ph.phservice.collector.internal.ContainsErrorInfo;

import java.io.File;

/**
 * A file collected by {@code FileCollector}
 */
public final class CollectedFile extends ContainsErrorInfo {
   private final File _file;
   private final Function<CollectedFile, Void> _disposeAction;
   
   /** For internal use only. Use the {@code Builder} instead. */
   private CollectedFile(File file, Exception collectorError, boolean fatalError, Function<CollectedFile, Void> disposeAction) {
      super(collectorError, fatalError);
      _file = file;
      _disposeAction = disposeAction;
   }
   
   public File getFile() {
      return _file;
   }
   
   /**
    * Called to dispose the Collected File. Depending on the type of
    * CollectedFile, the caller may delete it or receive additional info about
    * what can be safely done with the file.
    * There is no way to handle disposal errors when this call is made and if
    * such errors happen the behavior is implementation specific.
    * If some action needs to be taken the error status should be set on the
    * CollectedFile when it is built using the {@code Builder}.
    */
   public void dispose() {
      if (_disposeAction != null) {
         _disposeAction.apply(this);
      }
   }
   
   public static final class Builder extends ContainsErrorInfo.Builder<Builder> {
      private File _file;
      private Function<CollectedFile, Void> _disposeAction;
      
      public Builder(File file) {
         _file = file;
      }
      
      public Builder() {
         this(null);
      }
      
      /**
       * Sets the file to be included.
       * @param file the file to be included
       * @return the builder
       */
      public Builder setFile(File file) {
         _file = file;
         return this;
      }
      
      /**
       * Sets the disposal behavior of the {@code CollectedFile} to delete the included {@code File}
       * @return the builder
       */
      public Builder onDisposeDelete() {
         _disposeAction = new DeleteDisposer();
         return this;
      }
      
      /**
       * Builds an instance of {@code CollectedFile} configured using this builder's methods.
       * Once this is called, this builder's configuration should no longer be changed.
       * @return the built {@code CollectedFile}
       */
      public CollectedFile build() {
         return new CollectedFile(_file, _error, _fatal, _disposeAction);
      }
   }
   
   /**
    * Disposal behavior that deletes the included {@code File} instance.
    * It is used in case the file is still available on the local disk storage.
    * It is not appropriate if the file lives on disk storage managed by a
    * different entity and should be kept or needs some other type of
    * post-processing.
    */
   private static final class DeleteDisposer implements Function<CollectedFile, Void> {
      
      @Override
      public Void apply(CollectedFile input) {
         if (input.getFile() != null) {
            input.getFile().delete();
         }
         
         return null;
      }
   }
}
