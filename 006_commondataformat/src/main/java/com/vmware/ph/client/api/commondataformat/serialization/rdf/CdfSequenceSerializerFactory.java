/*
 * Builds RDF sequence serializers over a Writer or OutputStream. Overloads without a format wrap
 * the target in a CompactTurtleWriter or its no-namespace subclass. Overloads with a format use
 * the Rio writer for that format. All routes end in the private factory, which chooses the
 * serializer class from the handler type. Creating a serializer already starts the RDF document
 * and declares prefixes, so failures appear here as IOException.
 */
package com.vmware.ph.client.api.commondataformat.serialization.rdf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;

public class CdfSequenceSerializerFactory {

   public static final RDFFormat DEFAULT_RDF_FORMAT = RDFFormat.TURTLE;

   /**
    * Creates RdfSequenceSerializer that use {@link CompactTurtleWriter} turtle
    * streaming RDF format.
    */
   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(Writer writer) throws IOException {
      return createRdfCdfSequenceSerializer(new CompactTurtleWriter(writer));
   }

   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(Writer writer, RDFFormat format) throws IOException {
      RDFWriter rdfWriter = Rio.createWriter(format, writer);
      return createRdfCdfSequenceSerializer(rdfWriter);
   }
   
   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(OutputStream stream) throws IOException {
      return createRdfCdfSequenceSerializer(new CompactTurtleWriter(stream));
   }

   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(OutputStream stream, RDFFormat format) throws IOException {
      RDFWriter writer = Rio.createWriter(format, stream);
      return createRdfCdfSequenceSerializer(writer);
   }

   /**
    * Creates RdfSequenceSerializer that use {@link CompactTurtleWriter} turtle
    * streaming RDF format that doesn't generate namespace prefixes.
    */
   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializerNoNamespaces(OutputStream stream) throws IOException {
      return createRdfCdfSequenceSerializer(new TurtleWriterNoNamespaces(stream));
   }

   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializerNoNamespaces(Writer writer) throws IOException {
      return createRdfCdfSequenceSerializer(new TurtleWriterNoNamespaces(writer));
   }

   /**
    * Any CompactTurtleWriter, including TurtleWriterNoNamespaces, gets
    * TurtleCdfSequenceSerializer, so tables are printed as inline lists. Other handlers get the
    * generic rdf:first/rdf:rest list statements.
    */
   private static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(RDFHandler handler) throws IOException {
      try {
         RdfCdfSequenceSerializer result;
         if (handler instanceof CompactTurtleWriter) {
            result = new TurtleCdfSequenceSerializer((CompactTurtleWriter) handler);
         } else {
            result = new RdfCdfSequenceSerializer(handler);
         }
         return result;
      } catch (RDFHandlerException e) {
         throw RdfCdfSequenceSerializer.toIOException(e);
      }
   }

   static class TurtleWriterNoNamespaces extends CompactTurtleWriter {
      public TurtleWriterNoNamespaces(OutputStream out) {
         super(out);
      }

      public TurtleWriterNoNamespaces(Writer writer) {
         super(writer);
      }

      /**
       * Drops the prefix declarations, so the namespace calls made by the serializer constructor
       * print nothing.
       */
      @Override
      protected void writeNamespace(String prefix, String name) throws IOException {
         // do nothing;
      }
   }
}
