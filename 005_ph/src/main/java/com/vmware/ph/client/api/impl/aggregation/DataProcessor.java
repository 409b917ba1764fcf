package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;

/**
 * Processes data for aggregation.
 */
public interface DataProcessor {

   /**
    * Processes the specified data and returns the processed one.
    *
    * @param cdf
    *           not null
    */
   public byte[] process(CdfAble cdf);

}
