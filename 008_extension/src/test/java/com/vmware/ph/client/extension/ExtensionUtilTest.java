package com.vmware.ph.client.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ExtensionUtilTest {

   public interface Greeter {
      String greet(String name);
   }

   public interface Unregistered {
   }

   public static class HelloGreeter implements Greeter {
      @Override
      public String greet(String name) {
         return "hello " + name;
      }
   }

   @Test
   void loadsTheRegisteredImplementationSkippingOneThatFailsAndNullWhenNone() {
      // The services file names a missing class first, then HelloGreeter.
      Greeter greeter = ExtensionUtil.getInstance().loadExtension(Greeter.class);
      assertEquals("hello ph", greeter.greet("ph"));
      assertNull(ExtensionUtil.getInstance().loadExtension(Unregistered.class));
   }
}
