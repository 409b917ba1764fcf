/*
 * Builds RdfCdfSequenceSerializer instances on top of a Rio RDFWriter, for either a character
 * Writer or a byte OutputStream. The one-argument overloads pass Turtle to the two-argument ones.
 * Those create the writer and turn the RDFHandlerException thrown by the serializer's constructor
 * into an IOException.
 */
package com.vmware.ph.client.api.commondataformat.serialization.rdf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;

/**
 * Factory for creating CDF serializers
 */
public class CdfSequenceSerializerFactory {
   /**
    * Used when the caller gives no format; Turtle can use the prefixes the serializer declares to
    * shorten its URIs.
    */
   public static final RDFFormat     DEFAULT_RDF_FORMAT = RDFFormat.TURTLE;

   /**
    * Creates a new serializer so that it outputs data to the provided writer using the {@link #DEFAULT_RDF_FORMAT} RDF
    * format.
    */
   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(Writer writer)
         throws IOException {
      return createRdfCdfSequenceSerializer(writer, DEFAULT_RDF_FORMAT);
   }

   /**
    * Creates a new serializer so that it outputs data to the provided writer using the passed {@code RDFFormat}.
    */
   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(Writer writer, RDFFormat format)
         throws IOException {
      // If Rio has no writer for the format, it fails here with an unchecked exception, before the
      // try block.
      RDFWriter rdfWriter = Rio.createWriter(format, writer);
      try {
         // The constructor already calls startRDF and declares namespaces, so output can begin
         // here. The serializer's close only calls endRDF, so the caller still has to close the
         // passed writer.
         final RdfCdfSequenceSerializer result = new RdfCdfSequenceSerializer(rdfWriter);
         return result;
      } catch (RDFHandlerException e) {
         throw RdfCdfSequenceSerializer.toIOException(e);
      }
   }

   /**
    * Creates a new serializer so that it outputs data to the provided stream using the {@link #DEFAULT_RDF_FORMAT} RDF
    * format.
    */
   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(OutputStream stream)
         throws IOException {
      return createRdfCdfSequenceSerializer(stream, DEFAULT_RDF_FORMAT);
   }


   /**
    * Creates a new serializer so that it outputs data to the provided stream using the passed {@code RDFFormat}.
    */
   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(OutputStream stream, RDFFormat format)
         throws IOException {
      RDFWriter writer = Rio.createWriter(format, stream);
      try {
         final RdfCdfSequenceSerializer result = new RdfCdfSequenceSerializer(writer);
         return result;
      } catch (RDFHandlerException e) {
         throw RdfCdfSequenceSerializer.toIOException(e);
      }
   }
}
