package com.vmware.ph.phservice.collector.internal.file;

import com.vmware.cis.data.api.QueryService;
import com.vmware.ph.phservice.collector.internal.manifest.Manifest;
import com.vmware.ph.phservice.provider.common.internal.Context;

/**
 * Group of resource items organized into files.
 */
public interface FileCollector {
   
   /**
    * Collects files using the specified context information and returns them.
    * The granularity of the files is at the level of the query producing a set of resource items.
    *
    * @param manifest manifest to execute
    * @param queryService query service the manifest queries are executed against
    * @param context context with parameters that are accessible to the file mapping and query Visitors
    * @param pageSize page size used when executing the queries
    */
   Iterable<CollectedFile> collect(Manifest manifest,
                                   QueryService queryService,
                                   Context context,
                                   int pageSize);
}
