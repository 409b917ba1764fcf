/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): reads a data object back from XML.
 */
package com.vmware.vim.vmomi.core.soap;

import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.types.VmodlField;

import javax.xml.stream.XMLStreamReader;

public interface Unmarshaller {
   Object unmarshal(VmodlField field, XMLStreamReader reader) throws UnmarshallException;
}
