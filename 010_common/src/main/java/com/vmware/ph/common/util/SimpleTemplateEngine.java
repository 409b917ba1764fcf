/*
 * Renders a template string by filling in values from a string map, using one Velocity engine that
 * is set up once when constructed and reused on every call.
 */
package com.vmware.ph.common.util;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * {@link SimpleTemplateEngine} Supports only simple variables translation
 */
public class SimpleTemplateEngine {
   private final VelocityEngine engine;

   public SimpleTemplateEngine() {
      engine = new VelocityEngine();
      // Strict references make evaluation throw when the template names a key missing from the
      // map, instead of leaving the reference text in the output.
      engine.setProperty("runtime.references.strict", true);
      engine.init();
   }

   public String generateFromTemplate(String template, Map<String, String> properties) {
      VelocityContext context = new VelocityContext(properties);
      StringWriter writer = new StringWriter();
      // The output collects in the in-memory writer; "templateEngine" is the name Velocity reports
      // in its error messages.
      engine.evaluate(context, writer, "templateEngine", template);
      return writer.toString();
   }
}
