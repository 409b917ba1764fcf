/*
 * Declares conversion of a query result into a string-keyed dictionary.
 */
package com.vmware.ph.phservice.collector.internal.cdf.mapping;

import java.util.Map;

public interface QueryResultToDictionaryConverter<INPUT> {

   public Map<String, Object> createDictionary(INPUT input);
}
