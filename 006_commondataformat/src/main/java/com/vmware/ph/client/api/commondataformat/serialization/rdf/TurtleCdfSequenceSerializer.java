/*
 * Overrides table writing for CompactTurtleWriter output. Instead of the base class's blank-node
 * list statements, it wraps each row, and then the whole table, in list values that the writer
 * prints inline. The table is written as a single data statement that follows the type statement.
 */
package com.vmware.ph.client.api.commondataformat.serialization.rdf;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.rio.RDFHandlerException;

/**
 * An {@link RdfCdfSequenceSerializer} which serializes lists and
 * tables in compact form, with all elements of a given row after each other in
 * the same line.
 */
public class TurtleCdfSequenceSerializer extends RdfCdfSequenceSerializer {

   private final CompactTurtleWriter compactWriter;

   TurtleCdfSequenceSerializer(CompactTurtleWriter handler) throws RDFHandlerException {
      super(handler);
      this.compactWriter = handler;
   }

   @Override
   public void write(FreeFormData freeFormData) throws IOException {
      URI resourceUri = idAsUri(freeFormData.getId());
      try {
         compactWriter.handleStatement(new StatementImpl(resourceUri, RDF.TYPE, typeAsUri(freeFormData.getType())));

         List<Value> rdfTable = new ArrayList<Value>();
         // Unlike the base class, empty rows become empty lists and the data statement is written
         // even for an empty table. For example, [[a], []] prints ((a ), then () on the next line,
         // then a closing parenthesis.
         for (AnyPrimitive[] inputRow : freeFormData.getData()) {
            List<Value> rdfRow = new ArrayList<Value>();
            for (AnyPrimitive element : inputRow) {
               rdfRow.add(primitiveAsValue(element));
            }

            rdfTable.add(CompactTurtleWriter.createListValue(rdfRow));
         }
         compactWriter.handleStatement(new StatementImpl(resourceUri, predAsUri("data"), CompactTurtleWriter.createListValue(rdfTable)));

      } catch (RDFHandlerException e) {
         throw toIOException(e);
      }
   }
}
