package com.vmware.ph.phservice.collector.internal.manifest.xml.mapping;

import com.vmware.ph.phservice.collector.internal.cdf.mapping.Mapping;

/**
 * The builder used to build {@link Mapping}s.
 *
 * @param <IN>
 *           the type of the mapping input
 * @param <OUT>
 *           the type of the mapping output
 */
public interface MappingBuilder<IN, OUT> {

   /**
    * Returns the built {@link Mapping}.
    *
    * @return the built {@link Mapping}
    */
   Mapping<IN, OUT> build();

}
