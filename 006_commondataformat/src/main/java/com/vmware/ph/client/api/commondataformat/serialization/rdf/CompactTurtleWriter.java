/*
 * Turtle writer that can also print a nested list of values inline as a parenthesised Turtle
 * collection. TurtleCdfSequenceSerializer uses this to put each table row on one line.
 */
package com.vmware.ph.client.api.commondataformat.serialization.rdf;

import com.vmware.ph.exceptions.Bug;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.rio.turtle.TurtleWriter;

public class CompactTurtleWriter extends TurtleWriter {

   /**
    * Marker value that carries list elements. Only writeValue below can print it; any other use of
    * its string form throws Bug.
    */
   private static class ListValue implements Value {
      private final List<Value> values;

      private ListValue(List<Value> values) {
         this.values = values;
      }

      @Override
      public String stringValue() {
         throw new Bug("ListValue.stringValue should not be called.");
      }
   }

   public static Value createListValue(List<Value> values) {
      return new ListValue(values);
   }

   public CompactTurtleWriter(OutputStream out) {
      super(out);
   }

   public CompactTurtleWriter(Writer out) {
      super(out);
   }

   @Override
   protected void writeValue(Value val) throws IOException {
      if (val instanceof ListValue) {
         super.writer.append('(');
         for (Value element : ((ListValue) val).values) {
            // Each element is followed by a space, or by a line break after a nested list. A
            // two-row table prints as ((1 2 ), then (3 ) on the next line, then a closing
            // parenthesis.
            writeValue(element);
            if (element instanceof ListValue) {
               super.writer.writeEOL();
            } else {
               super.writer.append(' ');
            }
         }
         super.writer.append(')');
      } else {
         super.writeValue(val);
      }
   }
}
