/*
 * Checks two shared utilities. JsonSerializer must return a public-field object unchanged through
 * both its string and file paths. SimpleTemplateEngine must fill both the $name and ${name} forms,
 * and must raise MethodInvocationException for a name missing from the map.
 */
package com.vmware.ph.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.Map;

import org.apache.velocity.exception.MethodInvocationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.ph.common.json.JsonSerializer;
import com.vmware.ph.common.util.SimpleTemplateEngine;

class CommonTest {

   /**
    * Static and public with public fields, so a reflective serializer can create and fill it
    * without an enclosing instance.
    */
   public static class Details {
      public String url;
      public int port;
   }

   @Test
   void jsonSerializerRoundTripsThroughStringAndFile(@TempDir File tmp) throws Exception {
      JsonSerializer serializer = new JsonSerializer();
      Details d = new Details();
      d.url = "https://127.0.0.1/upload";
      d.port = 8443;
      Details fromString = serializer.readObjectFromString(serializer.writeObjectToString(d), Details.class);
      assertEquals(d.url, fromString.url);
      File f = new File(tmp, "d.json");
      serializer.writeObjectToFile(d, f);
      assertEquals(8443, serializer.readObjectFromFile(f, Details.class).port);
   }

   @Test
   void templateEngineFillsVariablesAndRefusesUnknownOnes() {
      SimpleTemplateEngine engine = new SimpleTemplateEngine();
      assertEquals("Hello ESX 7.0!", engine.generateFromTemplate("Hello $product ${version}!",
            Map.of("product", "ESX", "version", "7.0")));
      // An empty map must make rendering fail rather than leave the reference in the text.
      assertThrows(MethodInvocationException.class,
            () -> engine.generateFromTemplate("Hello $missing", Map.of()));
   }
}
