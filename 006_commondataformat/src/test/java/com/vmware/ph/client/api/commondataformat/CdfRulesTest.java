/*
 * Checks the rules the CDF serializers keep. The JSON-LD serializer writes an array of objects,
 * and the RDF serializer types the Java values in free-form rows. Empty rows are dropped while the
 * row list is still closed. RdfToJson reads decimal and integer literals, and Resource rejects bad
 * arguments.
 */
package com.vmware.ph.client.api.commondataformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.openrdf.model.Literal;
import org.openrdf.model.Model;
import org.openrdf.model.util.Models;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.rio.RDFFormat;

import com.vmware.ph.client.api.commondataformat.deserialization.RdfToJson;
import com.vmware.ph.client.api.commondataformat.serialization.JsonLdSerializer;
import com.vmware.ph.client.api.commondataformat.serialization.rdf.CdfSequenceSerializerFactory;
import com.vmware.ph.client.api.commondataformat.serialization.rdf.RdfCdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.client.api.commondataformat20.types.JsonLd;

class CdfRulesTest {

   /**
    * A null format takes the factory's default form; otherwise the given RDF format is used.
    * Either way the output is parsed as Turtle, so both forms must be readable as Turtle.
    */
   private static Model writeRdf(FreeFormData data, RDFFormat format) throws Exception {
      StringWriter out = new StringWriter();
      RdfCdfSequenceSerializer serializer = format == null
            ? CdfSequenceSerializerFactory.createRdfCdfSequenceSerializer(out)
            : CdfSequenceSerializerFactory.createRdfCdfSequenceSerializer(out, format);
      serializer.write(data);
      // The serializer is closed before its text is read, so whatever it writes at the end is in
      // the parsed model.
      serializer.close();
      return CdfSamples.parse(out.toString());
   }

   @Test
   void jsonLdWritesEnvelopeResourcesRelationsAndRows() throws Exception {
      StringWriter out = new StringWriter();
      JsonLdSerializer serializer = new JsonLdSerializer(out, true);
      // The envelope comes first, then a resource with one relation, then the sample payload's
      // single free-form table of two rows. Each row becomes its own JSON object, which gives four
      // elements in all.
      serializer.write(CdfSamples.ENVELOPE);
      serializer.write(new Resource("VM", "vm-2", null, new RelatedResource[] { new RelatedResource("Host", "host-1") }));
      for (Object cdf : CdfSamples.payload().getFreeforms()) {
         serializer.write((FreeFormData) cdf);
      }
      serializer.close();

      JSONArray array = new JSONArray(out.toString());
      assertEquals(4, array.length());
      JSONObject envelope = array.getJSONObject(0);
      assertEquals("envelope", envelope.getString("@type"));
      assertEquals(1700000000000L, envelope.getLong("has_timestamp"));
      JSONObject vm = array.getJSONObject(1);
      // The resource type "VM" comes out as "vm", and the relation to "Host" becomes the key
      // "host" holding the related id.
      assertEquals("vm", vm.getString("@type"));
      assertEquals("host-1", vm.getString("host"));
      JSONObject row2 = array.getJSONObject(3);
      // Row cells are keyed by position as "_1", "_2", and each row carries the table's context
      // id.
      assertEquals(2, row2.getInt("_1"));
      assertEquals("b", row2.getString("_2"));
      assertEquals("ctx-1", row2.getString("context_id"));

      // Once the serializer is closed, writing a JsonLd object to it fails with a
      // RuntimeException.
      assertThrows(RuntimeException.class, () -> serializer.write(new JsonLd("{}")));
   }

   @Test
   void valuesBecomeTypedLiterals() throws Exception {
      Date when = new Date(1700000000000L);
      // One row holding a String, an int, a long, a double, a boolean, a Date and a null.
      Model model = writeRdf(new FreeFormData("t", "f", java.util.Collections.singletonList(CdfSamples.row("s", 3, 4L, 2.5d, true, when, null))), null);
      List<Object> datatypes = new java.util.ArrayList<>();
      // Each list element is the object of an rdf:first statement, and a null cell shows up there
      // as rdf:nil.
      for (org.openrdf.model.Statement st : model.filter(null, RDF.FIRST, null)) {
         if (st.getObject() instanceof Literal) {
            datatypes.add(((Literal) st.getObject()).getDatatype());
         } else if (RDF.NIL.equals(st.getObject())) {
            datatypes.add("nil");
         }
      }
      assertTrue(datatypes.containsAll(Arrays.asList(XMLSchema.STRING, XMLSchema.INTEGER, XMLSchema.DOUBLE,
            XMLSchema.BOOLEAN, XMLSchema.DATETIME, "nil")), datatypes.toString());
      // Both the int 3 and the long 4 become xsd:integer, so that datatype appears twice.
      assertEquals(2, datatypes.stream().filter(XMLSchema.INTEGER::equals).count());
   }

   @Test
   void emptyAndTrailingRowsStillCloseTheTable() throws Exception {
      // Rows that are empty, [1], empty, [2], empty: the empty ones are skipped wherever they
      // fall, leaving two one-cell rows.
      FreeFormData data = new FreeFormData("t", "f",
            Arrays.asList(CdfSamples.row(), CdfSamples.row(1), CdfSamples.row(), CdfSamples.row(2), CdfSamples.row()));
      Model plain = writeRdf(data, RDFFormat.TURTLE);
      // Two rows, each a one-cell list, in a two-element outer list that ends with rdf:nil.
      assertEquals(3, plain.filter(null, RDF.REST, RDF.NIL).size());

      // A table whose rows are all empty gives a single statement, the same (up to blank-node
      // labels) as a table with a null row list.
      Model empty = writeRdf(new FreeFormData("t", "f", Arrays.asList(CdfSamples.row(), CdfSamples.row())), RDFFormat.TURTLE);
      assertEquals(1, empty.size());
      assertTrue(Models.isomorphic(empty, writeRdf(new FreeFormData("t", "f", null), RDFFormat.TURTLE)));
   }

   @Test
   void rdfToJsonReadsDecimalsAndResourceFactoryNeedsPairs() throws Exception {
      // The Turtle literal 1.5 is read back as a double and 7 as a long.
      String turtle = CdfSamples.PREFIXES + "id:x a t:y ; c:v 1.5 ; c:n 7 .";
      JSONObject json = new RdfToJson(new ByteArrayInputStream(turtle.getBytes("UTF-8"))).readAll().get(0);
      assertEquals(1.5d, json.getDouble("v"));
      assertEquals(7L, json.getLong("n"));
      // Key/value strings must come in pairs, so a lone key is rejected; a blank type is rejected
      // even when the pairs are complete.
      assertThrows(IllegalArgumentException.class, () -> new Resource("vm", "vm-1", "name"));
      assertThrows(IllegalArgumentException.class, () -> new Resource(" ", "vm-1", "name", "x"));
   }
}
