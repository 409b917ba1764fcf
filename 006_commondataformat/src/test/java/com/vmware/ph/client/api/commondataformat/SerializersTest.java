/*
 * Serializes the sample payload three ways: the factory's compact default, explicit TURTLE, and a
 * form written without namespace declarations. It checks that all three parse to the same set of
 * statements.
 */
package com.vmware.ph.client.api.commondataformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.openrdf.model.Model;
import org.openrdf.model.util.Models;
import org.openrdf.rio.RDFFormat;

import com.vmware.ph.client.api.commondataformat.serialization.rdf.CdfSequenceSerializerFactory;

class SerializersTest {

   @Test
   void everyRdfFormReadsBackToTheSameStatements() throws Exception {
      StringWriter compactOut = new StringWriter();
      String compact = CdfSamples.serialize(CdfSamples.payload(),
            CdfSequenceSerializerFactory.createRdfCdfSequenceSerializer(compactOut), compactOut);
      // The compact form writes each row as a Turtle collection inline, starting with the first
      // row's cells.
      assertTrue(compact.contains("c:data ((1 \"a\" )"), compact);
      Model expected = CdfSamples.parse(compact);
      // Pins the statement count of the sample payload, list links included, so a serializer that
      // drops or adds triples fails here.
      assertEquals(29, expected.size());

      StringWriter plainOut = new StringWriter();
      String plain = CdfSamples.serialize(CdfSamples.payload(),
            CdfSequenceSerializerFactory.createRdfCdfSequenceSerializer(plainOut, RDFFormat.TURTLE), plainOut);
      // Isomorphism ignores blank-node labels, which differ between the inline and the plain
      // forms.
      assertTrue(Models.isomorphic(expected, CdfSamples.parse(plain)), plain);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new com.vmware.ph.client.api.commondataformat.serialization.PayloadSerializer().serialize(CdfSamples.payload(),
            CdfSamples.ENVELOPE, CdfSequenceSerializerFactory.createRdfCdfSequenceSerializerNoNamespaces(bytes));
      String noPrefixes = bytes.toString("UTF-8");
      // The no-namespace form declares no prefixes, so it parses only after PREFIXES is put in
      // front of it.
      assertFalse(noPrefixes.contains("@prefix"));
      assertTrue(Models.isomorphic(expected, CdfSamples.parse(CdfSamples.PREFIXES + noPrefixes)));
   }
}
