package com.vmware.ph.phservice.collector.internal.file;

import com.vmware.cis.data.api.QueryService;
import com.vmware.ph.phservice.collector.internal.NamedQueryResultSetMapping;
import com.vmware.ph.phservice.collector.internal.data.NamedQuery;
import com.vmware.ph.phservice.collector.internal.data.NamedQueryResultSet;
import com.vmware.ph.phservice.collector.internal.data.QueryServiceCollector;
import com.vmware.ph.phservice.collector.internal.manifest.Manifest;
import com.vmware.ph.phservice.provider.common.internal.Context;

import java.io.File;

/**
 * Collects files from data collected from the QueryService.
 * <p>
 * It adapts the {@code QueryServiceCollector} so it can be used to retrieve
 * files from QueryService as well and has some related features - assigns
 * metadata, provides a way to clean up temporary files.
 * The {@code QueryServiceFileCollector} adapts the output of the
 * {@code QueryServiceCollector} by wrapping the files in
 * {@code CollectedFile} objects that are used to send metadata about the
 * kind of file.
 */
public class QueryServiceFileCollector implements FileCollector {
   
   private final QueryServiceCollector<CollectedFile> _qsCollector = new QueryServiceCollector<CollectedFile>();
   
   /**
    * {@inheritDoc}
    * <p>
    * Collects files from data collected from the QueryService.
    * It adapts the {@code QueryServiceCollector} so it can be used to retrieve
    * files from QueryService as well and has some related features - assigns
    * metadata, provides a way to clean up temporary files.
    */
   @Override
   public Iterable<CollectedFile> collect(Manifest manifest,
                                          QueryService queryService,
                                          Context context,
                                          int pageSize) {
      NamedQuery[] queries = manifest.getQueries();
      NamedQueryResultSetMapping<File> fileMapping = manifest.getFileMapping();
      NamedQueryResultSetToCollectedFileMapping collectedFileMapping = new NamedQueryResultSetToCollectedFileMapping(fileMapping);
      
      return _qsCollector.collect(queries, collectedFileMapping, queryService, context, pageSize);
   }
   
   static class NamedQueryResultSetToCollectedFileMapping implements NamedQueryResultSetMapping<CollectedFile> {
      
      NamedQueryResultSetMapping<File> _resultSetToFileMapping;
      
      public NamedQueryResultSetToCollectedFileMapping(NamedQueryResultSetMapping<File> resultSetToFileMapping) {
         this._resultSetToFileMapping = resultSetToFileMapping;
      }
      
      @Override
      public CollectedFile map(NamedQueryResultSet input, Context context) {
         File file = _resultSetToFileMapping.map(input, context);
         CollectedFile.Builder builder = new CollectedFile.Builder();
         builder.setFile(file);
         builder.onDisposeDelete();
         return builder.build();
      }
      
      @Override
      public boolean isQuerySupported(String queryName) {
         return _resultSetToFileMapping.isQuerySupported(queryName);
      }
   }
}
