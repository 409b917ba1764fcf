/*
 * Turns CDF records into RDF statements and feeds them one at a time to an RDFHandler. The
 * constructor opens the document and declares prefixes, each write method emits the triples for
 * one record, and close ends the document. Calls must therefore go: construct, any number of
 * writes, then close once. Ids, types and predicates all become URIs under the "cdf:" scheme
 * through small helpers. Every RDFHandlerException is turned into an IOException by toIOException.
 */
package com.vmware.ph.client.api.commondataformat.serialization.rdf;

import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.client.common.StringUtil;

import java.io.IOException;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.BNodeImpl;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.util.Literals;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;

/**
 * A CDF serializer that writes into the passed {@link org.openrdf.rio.RDFHandler}.
 */
public class RdfCdfSequenceSerializer implements CdfSequenceSerializer {

   // Envelope-specific constants
   public static final String ENVELOPE_RESOURCE_TYPE        = "envelope";
   public static final String ENVELOPE_TIMESTAMP_PREDICATE  = "has_timestamp";
   public static final String ENVELOPE_COLLECTOR_PREDICATE  = "for_collector";
   public static final String ENVELOPE_SYSTEM_ID            = "envelope_id";

   // Collector-specific constants
   public static final String COLLECTOR_RESOURCE_TYPE       = "collector";
   public static final String COLLECTOR_HAS_INSTANCE_PREDICATE
                                                            = "has_instance";
   public static final String COLLECTOR_INSTANCE_TYPE       = "collector_instance";

   /**
    * Prefix of every URI built here; with ID_NAMESPACE, an id "vm-1" becomes "cdf:id#vm-1".
    */
   static final String CDF_URI_SCHEME                       = "cdf:";

   static final String CUSTOM_PREDICATES_NAMESPACE          = "schema#";
   private static final String ID_NAMESPACE                 = "id#";
   private static final String TYPES_NAMESPACE              = "type#";

   /**
    * Only used to build typed literals for non-string primitives.
    */
   private final ValueFactory valueFactory                  = new ValueFactoryImpl();
   private final RDFHandler   handler;

   /**
    * Creates an instance that writes to the passed {@code RDFHandler}.
    *
    * @param handler the handler to output to
    * @throws org.openrdf.rio.RDFHandlerException if the handler fails with exception
    */
   RdfCdfSequenceSerializer(RDFHandler handler)
         throws RDFHandlerException {
      this.handler = handler;

      // startRDF must come before namespace declarations and statements, so it runs once here
      // rather than in any write method.
      handler.startRDF();
      handler.handleNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
      handler.handleNamespace("xsd", "http://www.w3.org/2001/XMLSchema#");
      // These prefixes match the strings built by predAsUri, typeAsUri and idAsUri, so formats
      // such as Turtle can print those URIs as c:, t: and id: names.
      handler.handleNamespace("c", CDF_URI_SCHEME + CUSTOM_PREDICATES_NAMESPACE);
      handler.handleNamespace("t", CDF_URI_SCHEME + TYPES_NAMESPACE);
      handler.handleNamespace("id", CDF_URI_SCHEME + ID_NAMESPACE);
   }

   /**
    * Writes a resource to the stream
    */
   @Override
   public void write(Resource resource) throws IOException {
      final URI resourceUri = idAsUri(resource.getId());

      try {
         // The rdf:type statement comes first, then one statement per attribute and one per
         // relation, all with the resource URI as subject. A relation's object is the related id
         // as a URI, not a literal.
         handler.handleStatement(new StatementImpl(resourceUri, RDF.TYPE, typeAsUri(resource.getType())));

         for (Resource.KeyValue kv : resource.getAttributes()) {
            handler.handleStatement(new StatementImpl(resourceUri, predAsUri(kv.getKey()),
                  primitiveAsLiteral(kv.getValue())));
         }

         for (RelatedResource rr : resource.getRelations()) {
            handler.handleStatement(new StatementImpl(resourceUri, predAsUri(rr.getNameOfRelation()),
                  idAsUri(rr.getResourceId())));
         }
      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }
   }

   /**
    * Writes free-form data to the stream
    */
   @Override
   public void write(FreeFormData freeFormData) throws IOException {
      final URI resourceUri = idAsUri(freeFormData.getId());

      try {
         handler.handleStatement(new StatementImpl(resourceUri, RDF.TYPE, typeAsUri(freeFormData.getType())));

         AnyPrimitive[] data = freeFormData.getData();
         // Items use the container membership predicates rdf:_1, rdf:_2 and so on, so index 0 maps
         // to _1 and the array order is kept in the output.
         for (int i = 0; i < data.length; i++) {
            handler.handleStatement(new StatementImpl(resourceUri, sequencePredAsUri(i + 1),
                  primitiveAsLiteral(data[i])));
         }
      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }

   }

   /**
    * Writes a payload envelope to the stream
    */
   @Override
   public void write(PayloadEnvelope envelope)
         throws IOException {
      final Collector collector = envelope.getCollector();
      long timestamp = envelope.getTimestamp();

      // Each envelope is a blank node with the fixed label ENVELOPE_SYSTEM_ID, linked to the
      // collector URI and carrying the timestamp.
      final BNode envelopeBNode         = envelopeIdAsBNode();
      final URI collectorIdUri        = idAsUri(collector.getCollectorId());

      try {
         // Write the content of the envelope
         handler.handleStatement(new StatementImpl(envelopeBNode, RDF.TYPE, typeAsUri(
               ENVELOPE_RESOURCE_TYPE)));
         handler.handleStatement(new StatementImpl(envelopeBNode,
               predAsUri(ENVELOPE_COLLECTOR_PREDICATE), collectorIdUri));
         // The long timestamp is written as a plain string literal, so 1500 becomes "1500" rather
         // than a typed number.
         handler.handleStatement(new StatementImpl(envelopeBNode,
               predAsUri(ENVELOPE_TIMESTAMP_PREDICATE),
               stringAsLiteral(timestamp + "")));

         // Write the collector properties
         handler.handleStatement(new StatementImpl(collectorIdUri,
               RDF.TYPE, typeAsUri(COLLECTOR_RESOURCE_TYPE)));
         // The instance link and its type are written only when the collector has a non-empty
         // instance id; otherwise only the collector's type statement is written.
         if (!StringUtil.isEmptyOrNull(collector.getCollectorInstanceId())) {
            final URI collectorInstanceIdUri = idAsUri(collector.getCollectorInstanceId());

            handler.handleStatement(new StatementImpl(collectorIdUri,
                  predAsUri(COLLECTOR_HAS_INSTANCE_PREDICATE), collectorInstanceIdUri));
            handler.handleStatement(new StatementImpl(collectorInstanceIdUri,
                  RDF.TYPE, typeAsUri(COLLECTOR_INSTANCE_TYPE)));
         }
      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }
   }

   @Override
   public void close()
         throws IOException {
      try {
         // Ends the RDF document; nothing here closes the underlying writer or stream.
         handler.endRDF();
      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }
   }

   RDFHandler getHandler() {
      return handler;
   }

   public static IOException toIOException(RDFHandlerException e) throws IOException {
      // If the handler failed because of an underlying IOException, that exception is returned
      // unchanged so callers see the original I/O failure; any other cause is wrapped. Callers
      // throw the returned value.
      return e.getCause() instanceof IOException ?
            (IOException) e.getCause() : new IOException(e);
   }

   BNode envelopeIdAsBNode() {
      return new BNodeImpl(ENVELOPE_SYSTEM_ID);
   }

   URI idAsUri(String id) {
      return new URIImpl(CDF_URI_SCHEME + ID_NAMESPACE + id);
   }

   URI predAsUri(String key) {
      return new URIImpl(CDF_URI_SCHEME + CUSTOM_PREDICATES_NAMESPACE + key);
   }

   URI sequencePredAsUri(int index) {
      // Builds rdf:_n from the full RDF namespace; for example, index 3 gives the third container
      // member predicate.
      return new URIImpl("http://www.w3.org/1999/02/22-rdf-syntax-ns#_" + index);
   }

   Value typeAsUri(String type) {
      return new URIImpl(CDF_URI_SCHEME + TYPES_NAMESPACE + type);
   }

   Literal primitiveAsLiteral(AnyPrimitive value) {
      // Strings become plain literals with no datatype. Other values go through
      // Literals.createLiteral, which picks a typed literal from the value's Java type.
      if (value.getValue() instanceof String) {
         return stringAsLiteral((String) value.getValue());
      }

      return Literals.createLiteral(valueFactory, value.getValue());
   }

   Literal stringAsLiteral(String value) {
      return new LiteralImpl(value);
   }
}
