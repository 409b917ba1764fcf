/*
 * Checks how Payload20.Builder collects CDF objects and how equality works. It covers grouping by
 * kind, skipping a null resource and merging another payload or a list. JsonLd equality and hash
 * compare JSON content, and FreeFormData compares rows by content.
 */
package com.vmware.ph.client.api.commondataformat20;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat20.types.JsonLd;

class Payload20Test {

   @Test
   void theBuilderSortsCdfObjectsByKindAndJsonLdComparesContent() {
      Resource vm = new Resource("vm", "vm-1", "name", "web");
      FreeFormData perf = new FreeFormData("perf", "ctx", null);
      JsonLd json = new JsonLd("{\"a\":1,\"b\":[2,3]}");
      // The null resource is not kept, so this payload holds two objects.
      Payload20 first = new Payload20.Builder().add(vm).add((Resource) null).add(json).build();
      // Adding a built payload brings in its objects, and adding a list appends the free-form
      // after them.
      Payload20 payload = new Payload20.Builder().add(first).add(Arrays.asList(perf)).build();

      // The full list and each per-kind getter hold exactly the objects of that kind.
      assertEquals(Arrays.asList(vm, json, perf), payload.getCdfs());
      assertEquals(Arrays.asList(vm), payload.getResources());
      assertEquals(Arrays.asList(perf), payload.getFreeforms());
      assertEquals(Arrays.asList(json), payload.getJsons());

      // Key order and whitespace do not matter: the same JSON written differently is equal and
      // hashes the same, as is one built from a JSONObject.
      assertEquals(json, new JsonLd("{ \"b\": [2, 3], \"a\": 1 }"));
      assertEquals(json.hashCode(), new JsonLd("{ \"b\": [2, 3], \"a\": 1 }").hashCode());
      assertEquals(json, new JsonLd(new JSONObject("{\"a\":1,\"b\":[2,3]}")));
      assertNotEquals(json, new JsonLd("{\"a\":2,\"b\":[2,3]}"));
      // The merged payload has one more object than the one it was built from, so the two differ.
      assertNotEquals(payload, first);
      AnyPrimitive[] row = { new AnyPrimitive(1), new AnyPrimitive("a") };
      // row.clone() is a different array with the same elements, so rows count as equal by
      // content, not by array identity, in both equals and hashCode.
      assertEquals(new FreeFormData("perf", "ctx", Arrays.<AnyPrimitive[]>asList(row)),
            new FreeFormData("perf", "ctx", Arrays.<AnyPrimitive[]>asList(row.clone())));
      assertEquals(new FreeFormData("perf", "ctx", Arrays.<AnyPrimitive[]>asList(row)).hashCode(),
            new FreeFormData("perf", "ctx", Arrays.<AnyPrimitive[]>asList(row.clone())).hashCode());
   }
}
