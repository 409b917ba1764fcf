/*
 * Streams CdfAble objects to a writer as one JSON array: the constructor writes the opening
 * bracket, each write call appends JSON objects, and close writes the closing bracket. The
 * arrayEmpty flag is shared by every write path, so a separator goes only before the second and
 * later objects. The call order is constructor, any writes, then close.
 */
package com.vmware.ph.client.api.commondataformat.serialization;

import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.exceptions.Bug;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JsonLdSerializer implements CdfSequenceSerializer {

   private final Writer outputWriter;

   /**
    * Stays true until the first object is written, and then decides whether a separator is needed.
    */
   private final AtomicBoolean arrayEmpty = new AtomicBoolean(true);

   private final boolean closeUnderlyingStream;

   public JsonLdSerializer(Writer outs, boolean closeUnderlyingStream) throws IOException {
      outputWriter = outs;
      this.closeUnderlyingStream = closeUnderlyingStream;
      outs.write('[');
   }

   @Override
   public void write(CdfAble cdf) throws IOException {
      // Classes are matched exactly, so a subclass of a supported type falls through to the Bug.
      if (FreeFormData.class.equals(cdf.getClass())) {
         write((FreeFormData)cdf);
      } else if (Resource.class.equals(cdf.getClass())) {
         write((Resource)cdf);
      } else if (PayloadEnvelope.class.equals(cdf.getClass())) {
         write((PayloadEnvelope)cdf);
      } else {
         throw new Bug("Received unexpected implemementation of CdfAble "
               + cdf.getClass().getName() + " This class should be fixed to support it.");
      }
      
   }

   private void write(FreeFormData cdf) throws IOException {
      // Each data row becomes its own JSON object, with columns keyed by position: a three-value
      // row gives keys _1, _2 and _3.
      for (AnyPrimitive[] row : cdf.getData()) {
         JSONObject result = new JSONObject();
         for (int i = 0; i < row.length; i++) {
            result.put("_" + (i + 1), toJsonValue(row[i]));
         }
         result.put("@type", cdf.getType());
         result.put("context_id", cdf.getId());
         commaIfNotEmpty();
         result.write(outputWriter);
      }
   }

   private void commaIfNotEmpty() throws IOException {
      // The first call flips the flag to false and writes nothing, and each later call writes a
      // comma and a newline.
      if (!arrayEmpty.compareAndSet(true, false)) {
         outputWriter.write(",\n");
      }
   }

   private void write(Resource cdf) throws IOException {
      JSONObject result = new JSONObject();
      for (Resource.KeyValue metric : cdf.getAttributes()) {
         // Keys are lowercased, so attributes that differ only in case overwrite each other; an id
         // attribute is skipped because @id comes from getId.
         String key = metric.getKey().toLowerCase();
         if (!"id".equalsIgnoreCase(key)) {
            result.put(key, toJsonValue(metric.getValue()));
         }
      }
      for (RelatedResource rel :cdf.getRelations()) {
         // Relations without a resource id are left out.
         if (rel.getResourceId() != null) {
            result.put(rel.getNameOfRelation().toLowerCase(), rel.getResourceId());
         }
      }

      result.put("@id", cdf.getId());
      result.put("@type", cdf.getType().toLowerCase());

      commaIfNotEmpty();
      result.write(outputWriter);
   }

   private Object toJsonValue(AnyPrimitive value) {
      Object val = value != null ? value.getValue() : null;
      // Maps a null primitive or null inner value to JSONObject.NULL, so the key is still written
      // with a JSON null rather than being dropped by put.
      return val == null ? JSONObject.NULL : val;
   }

   private void write(PayloadEnvelope cdf) throws IOException {
      // The envelope is written as a Resource of type envelope whose id is the timestamp as a
      // string and whose only attribute is has_timestamp.
      Resource res = new Resource("envelope", //$NON-NLS-1$
            String.valueOf(cdf.getTimestamp()), "has_timestamp", cdf.getTimestamp()); //$NON-NLS-1$
      write(res);
   }

   @Override
   public void close() throws IOException {
      outputWriter.write(']');
      // The closing bracket is always written, but the writer is closed only when the constructor
      // was asked to close it.
      if (closeUnderlyingStream) {
         outputWriter.close();
      }
   }
}
