package com.vmware.ph.client.api.commondataformat20.types;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;

import org.json.JSONObject;

/**
* This class represents JSON-LD objects.
*/
public class JsonLd implements CdfAble {
   /**
   * The content of the Json-LD object.
   */
   private String _jsonString;

   @Deprecated
   public JsonLd (JSONObject json) {
      _jsonString = json.toString();
   }

   public JsonLd (String jsonString) {
      _jsonString = jsonString;
   }

   public JSONObject getJson() {
      /* Note this method does not use a cached value,
       * the JSON is parsed from _jsonString on every call.
       */
      return new JSONObject(_jsonString);
   }

   /**
    * @return A string representing the pretty printed json content
    */
   @Deprecated
   public String asPrettyPrintedJson() {
      return getJson().toString(2);
   }

   public void setJsonString(String jsonString) {
      this._jsonString = jsonString;
   }

   @Override
   public String toString() {
      return _jsonString;
   }

   @Override
   public int hashCode() {
      // The key set alone, which equal contents share whatever their key order or white space
      return getJson().keySet().hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      JSONObject otherJson = null;
      if (getClass() == obj.getClass()) {
         otherJson = ((JsonLd) obj).getJson();
      } else if (JSONObject.class.equals(obj.getClass())) {
         otherJson = (JSONObject) obj;
      } else {
         return false;
      }
      JSONObject thisJson = getJson();
      if (thisJson == null) {
         if (otherJson != null) {
            return false;
         }
      } else if (!thisJson.similar(otherJson)) {
         return false;
      }
      return true;
   }
}
