/*
 * Converts vSphere data objects to and from XML text with the VMOMI marshaller and unmarshaller,
 * both fixed to the VIM version read once into VIM_VERSION. Each direction first builds a field
 * descriptor with getField from a Java class. That descriptor gives the element name and VMODL
 * type the marshaller writes and the unmarshaller expects. Text goes to and from bytes as UTF-8. A
 * parse or marshal failure is logged when a logger is given and yields null, while an unsupported
 * encoding or a wrong result type throws Bug.
 */
package com.vmware.ph.nonintrusivecollector.serialization;

import com.vmware.ph.common.vsphere.vim.VcServerView;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.ph.exceptions.Bug;
import com.vmware.vim.vmomi.core.exception.MarshallException;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.impl.VmodlFieldImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.annotation.Nullable;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;

public class VmodlFieldSerialization {
   private static final String VMODL_SERIALIZATION_ENCODING = "UTF-8";
   
   private static final VmodlVersion VIM_VERSION = VcServerView.getTheVimVmodlVersionWeUse();
   
   /**
    * The unchecked cast at the return is guarded by the isAssignableFrom check just before it.
    */
   @SuppressWarnings("unchecked")
   public static <T extends DataObject> T deserializeVmodlObject(String vmodlObjectAsStr,
                                           Class<T> vmodlType,
                                           @Nullable Logger log) {
      // These checks run only when assertions are enabled; without them a null string fails at
      // getBytes instead.
      assert(null != vmodlType);
      assert(null != vmodlObjectAsStr);
      assert(0 < vmodlObjectAsStr.length());
      
      Unmarshaller unmarshaller = VmodlContext.getContext().createRequestUnmarshaller(VIM_VERSION);
      
      XMLInputFactory xmlInFactory = XMLInputFactory.newInstance();
      // Do not process DTDs or resolve external entities from the input
      xmlInFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      xmlInFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      
      // The input stream is closed by try-with-resources; its close() declares IOException, which
      // the last catch handles.
      try (ByteArrayInputStream vmodlObjectAsStream = new ByteArrayInputStream(
               vmodlObjectAsStr.getBytes(VMODL_SERIALIZATION_ENCODING));){
         
         XMLStreamReader xmlStreamReader = xmlInFactory.createXMLStreamReader(vmodlObjectAsStream);
         // The descriptor is built from the requested class, so the XML must match that type as
         // named in the type map.
         Object o = unmarshaller.unmarshal(getField(vmodlType), xmlStreamReader);
         
         // A null result falls through to the final return null.
         if(null != o) {
            // Subclasses of the requested type are accepted too.
            if(vmodlType.isAssignableFrom(o.getClass())) {
               return (T)o;
            }
            // Bug is not caught by the handlers below, so a type mismatch reaches the caller
            // rather than becoming null.
            throw new Bug("Expected com.vmware.vim.binding.impl.vmodl.DynamicDataImpl but got " + o.getClass());
         }
      }
      catch(XMLStreamException | UnmarshallException xmlStreamExc) {
         // The whole input string is put into the log message.
         String msg = "Failed unmarshalling, I will return null. Could not unmarshal type " + vmodlType +
               " from string " +  vmodlObjectAsStr + ".";
         
         if(null != log) {
            log.error(msg, xmlStreamExc);
         }
      }
      catch(UnsupportedEncodingException unsEncExc) {
         String msg = "Encoding " + VMODL_SERIALIZATION_ENCODING + " is unsupported, "
               + "come on!";
         
         if(null != log) {
            log.error(msg, unsEncExc);
         }
         throw new Bug(msg, unsEncExc);
      }
      catch(IOException ioExc) {
         // Only logged as a warning; the method then returns null.
         String msg = "Failed closing a stream. No OS handles ivolved, no problem.";
         if(null != log) {
            log.warn(msg, ioExc);
         }
      }
      
      return null;

   }

   /**
    * Returns the XML text, or null if the writer or marshaller fails.
    */
   public static String serializeVmodlObject(DataObject obj, @Nullable Logger log) {
      assert(null != obj);
      
      // The runtime class is used, so the descriptor carries the concrete implementation class
      // name and its mapped type.
      Class<? extends DataObject> objType = obj.getClass();
      VmodlField objField = getField(objType);
      
      XMLOutputFactory xof = XMLOutputFactory.newInstance();
      
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
         XMLStreamWriter xtw = xof.createXMLStreamWriter(os, VMODL_SERIALIZATION_ENCODING);
         
         Marshaller m = VmodlContext.getContext().createMarshaller(VIM_VERSION);
         
         m.marshal(objField, obj, xtw);
         
         // The bytes are decoded with the same encoding the writer was created with.
         return new String(os.toByteArray(), VMODL_SERIALIZATION_ENCODING);
      }
      catch(UnsupportedEncodingException unsEncExc) {
         String msg = "Encoding " + VMODL_SERIALIZATION_ENCODING + " is unsupported, "
               + "come on!";
         
         if(null != log) {
            log.error(msg, unsEncExc);
         }
         throw new Bug(msg, unsEncExc);
      }
      catch (XMLStreamException | MarshallException exc) {
         String msg = "Failed marshalling " + obj;
         if(null != log) {
            log.error(msg + ". Returning null instead of a string containing the marshalled object.", exc);
         }
         return null;
      }
   }
   
   /**
    * Builds a one-off descriptor per call: name is the fully qualified class name, type comes from
    * the global type map, version from VcServerView.
    */
   private static VmodlField getField(Class<? extends DataObject> objType) {
      String objTypeName = objType.getName();
      
      VmodlFieldImpl field = new VmodlFieldImpl();
      field.setName(objTypeName);
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(objType);
      
      field.setType(vmodlType);
      field.setVersion(VcServerView.getTheVimVmodlVersionWeUse());
      
      return field;
   }
}
