package com.vmware.ph.client.api.commondataformat.deserialization;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.datatypes.XMLDatatypeUtil;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.BasicParserSettings;
import org.openrdf.rio.helpers.RDFHandlerBase;

/**
 * Reads the variant we use of RDF (a limited set of primitives, resources with hierarchy) and
 * renders as JSON super simple. An interface to make this usable in a stream context is employed.
 */ 
public class RdfToJson {

   private static class JsonOutput extends RDFHandlerBase {
      private JSONObject _current;
      private JsonHandler _handler;

      public JsonOutput(JsonHandler handler) {
         _handler = handler;
      }

      @Override
      public void handleStatement(Statement st) {

         // list object, we don't need to write this out
         Resource predicate = st.getPredicate();
         if (RDF.FIRST.equals(predicate) || RDF.REST.equals(predicate)) {
            return;
         }

         // new object
         if (RDF.TYPE.equals(predicate)) {
            handleObject(_handler, _current);

            _current = new JSONObject();
            _current.put("@id", getId(st.getSubject()));
            _current.put("@type", ((URI) st.getObject()).getLocalName());
            return;
         }

         // ok, a normal property
         String key = ((URI) predicate).getLocalName();

         Value val = st.getObject();
         if (val instanceof Literal) {
            Literal literal = (Literal) val;
            URI type = literal.getDatatype();
            if (XMLDatatypeUtil.isIntegerDatatype(type)) {
               _current.put(key, literal.longValue());
            } else if (XMLDatatypeUtil.isDecimalDatatype(type) || XMLDatatypeUtil.isFloatingPointDatatype(type)) {
               _current.put(key, literal.doubleValue());
            } else if (XMLDatatypeUtil.isCalendarDatatype(type)) {
               _current.put(key, literal.calendarValue().toGregorianCalendar().getTime());
            } else if (XMLSchema.BOOLEAN.equals(type)) {
               _current.put(key, literal.booleanValue());
            } else {
               _current.put(key, val.stringValue());
            }
         } else if (val instanceof URI) {
            // a resource reference is stored as its local name only
            _current.put(key, ((URI) st.getObject()).getLocalName());
         }
      }

      @Override
      public void endRDF() {
         handleObject(_handler, _current);
      }

      // Arrays are marked as "Xxx__ARRAY"; each such field holds the encoded array whose
      // elements get the type Xxx
      private static void handleObject(JsonHandler handler, JSONObject json) {
         if (null == json) {
            return;
         }

         if (json.getString("@type").toUpperCase().endsWith(ARRAY_SUFFIX)) {
            // look for any FK back references
            String[] keys = JSONObject.getNames(json);
            List<String> fks = new ArrayList<String>();
            for (String key : keys) {
               if (key.toUpperCase().endsWith(FK_SUFFIX)) {
                  fks.add(key);
               }
            }

            // ok now walk the list building these objects
            for (String key : keys) {
               if (!key.toUpperCase().endsWith(ARRAY_SUFFIX)) {
                  continue;
               }

               // this is an array, retrieve system Type and prior FK items
               String type = key.substring(0, key.length() - ARRAY_SUFFIX.length());
               JSONArray array = new JSONArray(new JSONTokener(json.getString(key)));
               for (int i = 0; i < array.length(); i++) {
                  JSONObject tmp = array.getJSONObject(i);
                  tmp.put("@type", type);
                  for (String fk : fks) {
                     tmp.put(fk, json.getString(fk));
                  }

                  handler.handle(tmp);
               }
            }
         } else {

            handler.handle(json);
         }
      }
   }

   public static interface JsonHandler {
      public void handle(JSONObject json);
   }

   private static String getId(Resource subject) {
      String id = subject.toString();
      if (subject instanceof URI) {
         URI uri = (URI) subject;
         if (uri.getNamespace().equals("cdf:id#")) {
            id = uri.getLocalName();
         }
      }

      return id;
   }

   // suffix of foreign key fields; these are copied under the same name onto each array element
   private static String FK_SUFFIX = "__FK";
   // suffix of fields holding an encoded array, where the prefix is the type of its elements
   private static String ARRAY_SUFFIX = "__ARRAY";

   private final InputStream _rdf;

   public RdfToJson(InputStream rdf) {
      _rdf = rdf;
   }

   // reads each object established in the RDF and passes to the specified handler
   public void streamAll(JsonHandler handler) throws IOException, RDFParseException,
         RDFHandlerException {

      JsonOutput output = new JsonOutput(handler);

      RDFParser parser = Rio.createParser(RDFFormat.TURTLE);
      parser.getParserConfig().set(BasicParserSettings.VERIFY_URI_SYNTAX, false);
      parser.setRDFHandler(output);
      parser.parse(_rdf, "<>");
   }

   // reads all objects in the RDF at once, so every object is held in memory
   public List<JSONObject> readAll() throws IOException, RDFParseException, RDFHandlerException {
      final List<JSONObject> ret = new ArrayList<JSONObject>();
      streamAll(new JsonHandler() {
         @Override
         public void handle(JSONObject json) {
            ret.add(json);
         }
      });

      return ret;
   }

   public static void main(String[] args) throws Exception {
      RdfToJson rdf = new RdfToJson(new FileInputStream(args[0]));
      rdf.streamAll(new JsonHandler() {
         @Override
         public void handle(JSONObject json) {
            System.out.println(json.toString());
         }
      });
   }
}
