/*
 * Shared fixtures for the CDF tests. The envelope names collector coll.test, instance inst-1 and a
 * fixed timestamp. The sample payload holds a vm resource with five differently typed properties
 * and a relation to a host, the host resource, and a two-row free-form table. The helpers wrap raw
 * values into rows, run a payload through PayloadSerializer with that envelope, and parse Turtle
 * text into an RDF model.
 */
package com.vmware.ph.client.api.commondataformat;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.openrdf.model.Model;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.serialization.PayloadSerializer;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.client.api.commondataformat20.Payload20;

/** A payload with resources, a relation and free-form rows, and the helpers the CDF tests share. */
final class CdfSamples {

   /**
    * Declares the prefixes that the serializers' output and the hand-written Turtle in the tests
    * rely on; it is prepended to output written without namespaces so that output can be parsed.
    */
   static final String PREFIXES = "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n"
         + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n@prefix c: <cdf:schema#> .\n"
         + "@prefix t: <cdf:type#> .\n@prefix id: <cdf:id#> .\n";

   static final PayloadEnvelope ENVELOPE = new PayloadEnvelope(new Collector("coll.test", "inst-1"), 1700000000000L);

   /**
    * Wraps every value, null included, in an AnyPrimitive; calling it with no arguments gives an
    * empty row.
    */
   static AnyPrimitive[] row(Object... values) {
      AnyPrimitive[] row = new AnyPrimitive[values.length];
      for (int i = 0; i < values.length; i++) {
         row[i] = new AnyPrimitive(values[i]);
      }
      return row;
   }

   static Payload payload() {
      // The properties cover a String, an Integer, a Double, a BigDecimal and a Boolean, and
      // RdfToJsonTest checks that each one reads back with that value.
      Resource vm = new Resource("vm", "vm-1", new Resource.KeyValue[] {
            new Resource.KeyValue("name", new AnyPrimitive("web")),
            new Resource.KeyValue("cpus", new AnyPrimitive(2)),
            new Resource.KeyValue("load", new AnyPrimitive(1.5d)),
            new Resource.KeyValue("ratio", new AnyPrimitive(new BigDecimal("0.25"))),
            new Resource.KeyValue("on", new AnyPrimitive(true)) },
            new RelatedResource[] { new RelatedResource("host", "host-1") });
      // The type, the id, then one key/value pair, which matches the even-count rule that
      // CdfRulesTest checks.
      Resource host = new Resource("host", "host-1", "name", "esx1");
      List<AnyPrimitive[]> rows = Arrays.asList(row(1, "a"), row(2, "b"));
      return new Payload20.Builder().add(vm).add(host).add(new FreeFormData("perf", "ctx-1", rows)).build();
   }

   /**
    * The serializer must write into the same StringWriter that is passed here; otherwise the
    * returned text does not hold its output.
    */
   static String serialize(Payload payload, CdfSequenceSerializer serializer, StringWriter out) throws IOException {
      new PayloadSerializer().serialize(payload, ENVELOPE, serializer);
      return out.toString();
   }

   /**
    * Parses with an empty base URI, so only prefixed or absolute names resolve.
    */
   static Model parse(String turtle) throws Exception {
      return Rio.parse(new StringReader(turtle), "", RDFFormat.TURTLE);
   }

   private CdfSamples() {
   }
}
