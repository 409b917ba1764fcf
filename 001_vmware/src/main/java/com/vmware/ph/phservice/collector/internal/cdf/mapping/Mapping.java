package com.vmware.ph.phservice.collector.internal.cdf.mapping;

import com.vmware.ph.phservice.provider.common.internal.Context;

public interface Mapping<IN, OUT> {

   /**
    * Maps the input to OUT data object. In the current implementation the
    * corresponding generic input/output types are defined by the
    * context-specific implementation of this interface.
    *
    * @param input the input data
    * @param context the parent context
    * @return the output data
    */
   public OUT map(IN input, Context context);
}
