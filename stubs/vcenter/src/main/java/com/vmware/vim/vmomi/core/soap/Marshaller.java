/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): writes a data object as XML.
 */
package com.vmware.vim.vmomi.core.soap;

import com.vmware.vim.vmomi.core.exception.MarshallException;
import com.vmware.vim.vmomi.core.types.VmodlField;

import javax.xml.stream.XMLStreamWriter;

public interface Marshaller {
   void marshal(VmodlField field, Object value, XMLStreamWriter writer) throws MarshallException;
}
