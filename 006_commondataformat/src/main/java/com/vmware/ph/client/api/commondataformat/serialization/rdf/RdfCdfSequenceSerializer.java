/*
 * Turns CDF objects into RDF statements and streams them to an RDFHandler. The constructor starts
 * the RDF document and declares the rdf, xsd, c, t and id prefixes, so every instance must be
 * closed to end the document. write(CdfAble) dispatches on the exact runtime class to the
 * overloads for resources, free-form tables and envelopes. Those overloads build subjects,
 * predicates and types with the cdf: URI helpers at the bottom. Handler failures are rethrown as
 * IOException through toIOException.
 */
package com.vmware.ph.client.api.commondataformat.serialization.rdf;

import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.utils.StringUtil;
import com.vmware.ph.exceptions.Bug;

import java.io.IOException;
import java.util.List;

import org.openrdf.model.BNode;
import org.openrdf.model.Statement;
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
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;

public class RdfCdfSequenceSerializer implements CdfSequenceSerializer {

   public static final String ENVELOPE_RESOURCE_TYPE = "envelope";
   public static final String ENVELOPE_TIMESTAMP_PREDICATE = "has_timestamp";
   public static final String ENVELOPE_COLLECTOR_PREDICATE = "for_collector";
   public static final String ENVELOPE_SYSTEM_ID = "envelope_id";

   public static final String COLLECTOR_RESOURCE_TYPE = "collector";
   public static final String COLLECTOR_HAS_INSTANCE_PREDICATE = "has_instance";

   public static final String COLLECTOR_INSTANCE_TYPE = "collector_instance";

   /**
    * Namespace prefixes to use
    */
   static final String CDF_URI_SCHEME = "cdf:";
   /**
    * These fragments are appended after cdf: to form URIs: the key name gives cdf:schema#name, the
    * id vm1 gives cdf:id#vm1, and the type host gives cdf:type#host.
    */
   static final String CUSTOM_PREDICATES_NAMESPACE = "schema#";
   private static final String ID_NAMESPACE = "id#";
   private static final String TYPES_NAMESPACE = "type#";

   /**
    * Used only to create blank nodes for lists and to build typed literals.
    */
   private final ValueFactory valueFactory = new ValueFactoryImpl();
   private final RDFHandler handler;

   /**
    * Package-private; instances come from CdfSequenceSerializerFactory. Sends startRDF and the
    * prefix declarations at once, before any statement is written.
    */
   RdfCdfSequenceSerializer(RDFHandler handler) throws RDFHandlerException {
      this.handler = handler;
      handler.startRDF();
      handler.handleNamespace("rdf", RDF.NAMESPACE);
      handler.handleNamespace("xsd", XMLSchema.NAMESPACE);
      handler.handleNamespace("c", CDF_URI_SCHEME + CUSTOM_PREDICATES_NAMESPACE);
      handler.handleNamespace("t", CDF_URI_SCHEME + TYPES_NAMESPACE);
      handler.handleNamespace("id", CDF_URI_SCHEME + ID_NAMESPACE);
   }

   /**
    * Matching uses class equality, not instanceof, so a subclass of Resource, FreeFormData or
    * PayloadEnvelope is rejected with Bug. The FreeFormData call is virtual, so it reaches the
    * TurtleCdfSequenceSerializer override.
    */
   @Override
   public void write(CdfAble cdf) throws IOException {
      if (FreeFormData.class.equals(cdf.getClass())) {
         write((FreeFormData) cdf);
      } else if (Resource.class.equals(cdf.getClass())) {
         write((Resource) cdf);
      } else if (PayloadEnvelope.class.equals(cdf.getClass())) {
         write((PayloadEnvelope) cdf);
      } else {
         throw new Bug("Not implemented. Cannot serialize " + cdf.getClass().getName());
      }
   }

   /**
    * Writes an rdf:type statement, then one statement per attribute with a literal or nil object,
    * then one statement per relation pointing at the related resource's id URI. Null entries in
    * either list are skipped.
    */
   void write(Resource res) throws IOException {
      URI resourceUri = idAsUri(res.getId());
      try {
         handler.handleStatement(new StatementImpl(resourceUri, RDF.TYPE, typeAsUri(res.getType())));
         for (Resource.KeyValue kv : res.getAttributes()) {
            if (kv == null) {
               continue;
            }
            handler.handleStatement(new StatementImpl(resourceUri, predAsUri(kv.getKey()), primitiveAsValue(kv.getValue())));
         }
         for (RelatedResource rr : res.getRelations()) {
            if (rr == null) {
               continue;
            }
            handler.handleStatement(new StatementImpl(resourceUri, predAsUri(rr.getNameOfRelation()), idAsUri(rr.getResourceId())));
         }
      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }
   }

   void write(FreeFormData freeFormData) throws IOException {
      URI resourceUri = idAsUri(freeFormData.getId());
      try {
         handler.handleStatement(new StatementImpl(resourceUri, RDF.TYPE, typeAsUri(freeFormData.getType())));

         List<AnyPrimitive[]> data = freeFormData.getData();
         boolean isEmpty = true;

         // outerTail starts as the head of the outer list. dataRelation captures that head now,
         // because outerTail moves on as rows are written.
         org.openrdf.model.Resource outerTail = valueFactory.createBNode();
         Statement dataRelation = new StatementImpl(resourceUri, predAsUri("data"), outerTail);
         // The outer list ends with rdf:nil after the last non-empty row.
         int lastRow = data.size() - 1;
         // Trailing empty rows are excluded, so the last written row links to rdf:nil instead of
         // to an unused blank node. For rows [[a], []], lastRow becomes 0.
         while (lastRow >= 0 && data.get(lastRow).length == 0) {
            lastRow--;
         }

         // Trace for [[a, b], [], [c]] with lastRow 2. Row 0 writes B0 first L0, L0 first a rest
         // L1, L1 first b rest nil, and B0 rest B1. Row 1 is skipped. Row 2 writes B1 first M0, M0
         // first c rest nil, and B1 rest nil.
         for (int i = 0; i < data.size(); i++) {
            AnyPrimitive[] row = data.get(i);
            // Empty rows are skipped.
            if (row.length == 0) {
               continue;
            }
            isEmpty = false;

            org.openrdf.model.Resource innerTail = valueFactory.createBNode();
            handler.handleStatement(new StatementImpl(outerTail, RDF.FIRST, innerTail));

            for (int j = 0; j < row.length; j++) {
               handler.handleStatement(new StatementImpl(innerTail, RDF.FIRST, primitiveAsValue(row[j])));
               // The last element of a row closes the inner list with rdf:nil.
               org.openrdf.model.Resource nextNode = j == row.length - 1 ? RDF.NIL : valueFactory.createBNode();
               handler.handleStatement(new StatementImpl(innerTail, RDF.REST, nextNode));
               innerTail = nextNode;
            }
            assert innerTail.equals(RDF.NIL);
            org.openrdf.model.Resource nextNode = i == lastRow ? RDF.NIL : valueFactory.createBNode();
            handler.handleStatement(new StatementImpl(outerTail, RDF.REST, nextNode));
            outerTail = nextNode;
         }
         assert isEmpty || outerTail.equals(RDF.NIL);

         // The data link is written after its list, and only when some row had elements. An
         // all-empty table gets only the type statement.
         if (!isEmpty) {
            handler.handleStatement(dataRelation);
         }
      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }
   }

   /**
    * The envelope is a blank node linked to the collector id URI and to its timestamp as an
    * xsd:integer literal. The collector is given a type. The instance id is linked and typed only
    * when it is non-empty.
    */
   void write(PayloadEnvelope envelope) throws IOException {
      Collector collector = envelope.getCollector();
      long timestamp = envelope.getTimestamp();
      BNode envelopeBNode = envelopeIdAsBNode();
      URI collectorIdUri = idAsUri(collector.getCollectorId());

      try {
         handler.handleStatement(new StatementImpl(envelopeBNode, RDF.TYPE, typeAsUri(ENVELOPE_RESOURCE_TYPE)));
         handler.handleStatement(new StatementImpl(envelopeBNode, predAsUri(ENVELOPE_COLLECTOR_PREDICATE), collectorIdUri));
         handler.handleStatement(new StatementImpl(envelopeBNode, predAsUri(ENVELOPE_TIMESTAMP_PREDICATE), objectAsValue(timestamp)));
         handler.handleStatement(new StatementImpl(collectorIdUri, RDF.TYPE, typeAsUri(COLLECTOR_RESOURCE_TYPE)));
         if (!StringUtil.isEmptyOrNull(collector.getCollectorInstanceId())) {
            URI collectorInstanceIdUri = idAsUri(collector.getCollectorInstanceId());
            handler.handleStatement(new StatementImpl(collectorIdUri, predAsUri(COLLECTOR_HAS_INSTANCE_PREDICATE), collectorInstanceIdUri));
            handler.handleStatement(new StatementImpl(collectorInstanceIdUri, RDF.TYPE, typeAsUri(COLLECTOR_INSTANCE_TYPE)));
         }
      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }
   }

   @Override
   public void close() throws IOException {
      try {
         handler.endRDF();
      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }
   }

   RDFHandler getHandler() {
      return handler;
   }

   /**
    * Returns rather than throws, so callers write throw toIOException(e). A wrapped IOException is
    * unwrapped; any other cause is wrapped in a new IOException.
    */
   static IOException toIOException(RDFHandlerException e) throws IOException {
      if (e.getCause() instanceof IOException) {
         return (IOException) e.getCause();
      } else {
         return new IOException(e);
      }
   }

   /**
    * Every call uses the same label, so all envelopes written to one stream share one blank node
    * label.
    */
   BNode envelopeIdAsBNode() {
      return new BNodeImpl(ENVELOPE_SYSTEM_ID);
   }

   URI idAsUri(String id) {
      return new URIImpl(CDF_URI_SCHEME + ID_NAMESPACE + id);
   }

   URI predAsUri(String key) {
      return new URIImpl(CDF_URI_SCHEME + CUSTOM_PREDICATES_NAMESPACE + key);
   }

   /**
    * Produces a sequence predicate in the form rdf:_N
    */
   URI sequencePredAsUri(int index) {
      return new URIImpl(RDF.NAMESPACE + "_" + index);
   }

   Value typeAsUri(String type) {
      return new URIImpl(CDF_URI_SCHEME + TYPES_NAMESPACE + type);
   }

   Value primitiveAsValue(AnyPrimitive value) {
      return objectAsValue(value.getValue());
   }

   /**
    * null maps to rdf:nil instead of a literal. Integer and Long become xsd:integer, so 42L gives
    * "42"^^xsd:integer. Other objects get the datatype that Literals.createLiteral chooses for
    * their Java type.
    */
   Value objectAsValue(Object object) {
      if (object == null) {
         return RDF.NIL;
      } else if (object instanceof Integer || object instanceof Long) {
         return new LiteralImpl(String.valueOf(object), XMLSchema.INTEGER);
      }
      return Literals.createLiteral(valueFactory, object);
   }
}
