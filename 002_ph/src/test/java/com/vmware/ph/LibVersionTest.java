/*
 * Checks that the library version is read from a built properties resource and falls back to DEV
 * when the resource is missing. Also checks that Jackson reads ServiceException from the server's
 * error JSON, mapping exceptionType to the enum and message to getMessage.
 */
package com.vmware.ph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.ph.model.exceptions.ExceptionType;
import com.vmware.ph.model.exceptions.ServiceException;

class LibVersionTest {

   @Test
   void versionComesFromTheBuiltResourceAndFallsBackToDev() {
      assertEquals("1.0.0", LibVersion.getFullVersion());
      assertEquals("DEV", LibVersion.loadFullVersion("/missing.properties"));
   }

   @Test
   void serviceExceptionIsReadFromTheServersErrorJson() throws Exception {
      ServiceException e = new ObjectMapper().readValue(
            "{\"exceptionType\":\"InvalidCollector\",\"message\":\"Unknown collector c1\"}", ServiceException.class);
      assertEquals(ExceptionType.InvalidCollector, e.getExceptionType());
      assertEquals("Unknown collector c1", e.getMessage());
   }
}
