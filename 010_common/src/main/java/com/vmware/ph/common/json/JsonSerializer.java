package com.vmware.ph.common.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializes and de-serializes java objects to JSON format.
 *
 */
public class JsonSerializer {

   /**
    * Serializes the object to JSON and returns it as string.
    *
    * @param obj object to serialize to JSON
    * @return serialized JSON object as string
    * @throws IOException thrown if unable to serialize object to JSON format
    */
   public <T> String writeObjectToString(T obj) throws IOException {
      return getObjectMapperForWrite().writeValueAsString(obj);
   }

   /**
    * Serializes the object to JSON and writes it to a file.
    *
    * @param obj object to serialize to JSON
    * @param targetFile file to write the serialized object
    * @throws IOException thrown if unable to serialize object to JSON format or if unable to write to the file
    */
   public <T> void writeObjectToFile(T obj, File targetFile) throws IOException {
      getObjectMapperForWrite()
            .writeValue(targetFile, obj);
   }

   /**
    * Serializes the object to JSON and writes it to an output stream.
    *
    * @param obj object to serialize to JSON
    * @param outputStream output stream for writing the serialized object
    * @throws IOException thrown if unable to serialize object to JSON format or if unable to write to the stream
    */
   public <T> void writeObjectToStream(T obj, OutputStream outputStream) throws IOException {
      getObjectMapperForWrite()
            .writeValue(outputStream, obj);
   }

   /**
    * De-serializes an object from a JSON string.
    *
    * @param jsonContent string with JSON content of the object to create
    * @param objType class of the object to create
    * @return deserialized object
    * @throws IOException thrown if unable to de-serialize object from JSON format
    */
   public <T> T readObjectFromString(String jsonContent, Class<T> objType) throws IOException {
      return getObjectMapperForRead()
            .readValue(jsonContent, objType);
   }

   /**
    * De-serializes an object from an input stream.
    *
    * @param inputStream input stream for reading and creating the object
    * @param objType class of the object to de-serialize
    * @return deserialized object
    * @throws IOException thrown if unable to de-serialize object from JSON format or if unable to read from the stream
    */
   public <T> T readObjectFromStream(InputStream inputStream, Class<T> objType) throws IOException {
      return getObjectMapperForRead()
            .readValue(inputStream, objType);
   }

   /**
    * De-serializes an object from a JSON file.
    *
    * @param sourceFile file with JSON content of the object to create
    * @param objType class of the object to create
    * @return deserialized object
    * @throws IOException thrown if unable to de-serialize object from JSON format or if unable to read from the file
    */
   public <T> T readObjectFromFile(File sourceFile, Class<T> objType) throws IOException {
      return getObjectMapperForRead()
            .readValue(sourceFile, objType);
   }

   /**
    * Returns object mapper configured for JSON write
    *
    * @return object mapper configured for JSON write
    */
   private ObjectMapper getObjectMapperForWrite() {
      ObjectMapper objectMapper = new ObjectMapper();

      // enables JSON to pretty print its output
      objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);

      return objectMapper;
   }

   /**
    * Returns object mapper configured for JSON read
    *
    * @return object mapper configured for JSON read
    */
   private ObjectMapper getObjectMapperForRead() {
      return new ObjectMapper();
   }
}
