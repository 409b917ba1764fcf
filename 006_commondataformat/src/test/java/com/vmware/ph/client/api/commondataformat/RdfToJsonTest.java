/*
 * Writes the sample payload as Turtle with the default RDF serializer, runs RdfToJson's main on
 * that file with standard output captured, and checks that each printed line is one JSON record
 * with the expected typed values.
 */
package com.vmware.ph.client.api.commondataformat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.ph.client.api.commondataformat.deserialization.RdfToJson;
import com.vmware.ph.client.api.commondataformat.serialization.rdf.CdfSequenceSerializerFactory;

class RdfToJsonTest {

   @Test
   void printsOneJsonObjectPerRecordOfTheSerializersTurtle(@TempDir File tmp) throws Exception {
      StringWriter out = new StringWriter();
      String turtle = CdfSamples.serialize(CdfSamples.payload(),
            CdfSequenceSerializerFactory.createRdfCdfSequenceSerializer(out), out);
      File file = new File(tmp, "payload.ttl");
      Files.write(file.toPath(), turtle.getBytes("UTF-8"));

      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      PrintStream stdout = System.out;
      // System.out is swapped for a UTF-8 buffer and restored in finally, so a failing main does
      // not leave later tests writing into it.
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      try {
         RdfToJson.main(new String[] { file.getPath() });
      } finally {
         System.setOut(stdout);
      }

      Map<String, JSONObject> byId = new HashMap<>();
      for (String line : printed.toString("UTF-8").split("\n")) {
         JSONObject json = new JSONObject(line);
         // Records are keyed by @id, except the envelope, which is keyed by its type.
         byId.put(json.getString("@type").equals("envelope") ? "envelope" : json.getString("@id"), json);
      }
      // Every record must have a distinct key, so six lines yield six entries.
      assertEquals(6, byId.size());
      JSONObject vm = byId.get("vm-1");
      assertEquals("vm", vm.getString("@type"));
      assertEquals("web", vm.getString("name"));
      assertEquals(2L, vm.getLong("cpus"));
      assertEquals(1.5d, vm.getDouble("load"));
      // The BigDecimal 0.25 comes back as the double 0.25.
      assertEquals(0.25d, vm.getDouble("ratio"));
      assertEquals(true, vm.getBoolean("on"));
      assertEquals("host-1", vm.getString("host"));
      assertEquals("esx1", byId.get("host-1").getString("name"));
      assertEquals("perf", byId.get("ctx-1").getString("@type"));
      assertEquals("coll.test", byId.get("envelope").getString("for_collector"));
      assertEquals(1700000000000L, byId.get("envelope").getLong("has_timestamp"));
      // The collector record is keyed by the collector id coll.test and carries the instance id.
      assertEquals("inst-1", byId.get("coll.test").getString("has_instance"));
   }
}
