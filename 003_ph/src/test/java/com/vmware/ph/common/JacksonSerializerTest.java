/*
 * Checks that JacksonSerializer stores an object as key.json in a folder it creates and reads it
 * back. Writing null deletes the file, and malformed JSON is reported as a
 * DataValidationException.
 */
package com.vmware.ph.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.ph.exceptions.system.DataValidationException;

class JacksonSerializerTest {

   /**
    * Public fields and the implicit no-argument constructor let Jackson bind this class without
    * annotations.
    */
   public static class Item {
      public String name;
      public int count;
   }

   @TempDir
   File tmp;

   @Test
   void writesAndReadsAnObjectUnderItsKey() throws Exception {
      JacksonSerializer serializer = new JacksonSerializer();
      Item item = new Item();
      item.name = "disk";
      item.count = 3;
      File folder = new File(tmp, "state");
      serializer.writeObject("item", folder, item);

      Item back = serializer.readObject("item", folder, Item.class);
      assertEquals("disk", back.name);
      assertEquals(3, back.count);

      // Writing null removes the file rather than storing a JSON null. Reading a missing key then
      // gives null instead of throwing.
      serializer.writeObject("item", folder, null);
      assertFalse(new File(folder, "item.json").exists());
      assertNull(serializer.readObject("item", folder, Item.class));
   }

   @Test
   void badJsonIsADataValidationError() throws Exception {
      Files.write(new File(tmp, "broken.json").toPath(), "{ not json".getBytes("UTF-8"));
      assertThrows(DataValidationException.class,
            () -> new JacksonSerializer().readObject("broken", tmp, Item.class));
   }
}
