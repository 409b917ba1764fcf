/*
 * Stand-in for the vendor's vCenter client bindings (not the real library): the property collector, which walks the inventory from an object along traversal specs and returns the asked properties.
 */
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

@wsdlName("PropertyCollector")
public interface PropertyCollector extends ManagedObject {

   ManagedObjectReference createFilter(FilterSpec spec, boolean partialUpdates) throws InvalidProperty;

   void retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options, Future<RetrieveResult> result);

   void continueRetrievePropertiesEx(String token, Future<RetrieveResult> result);

   void cancelRetrievePropertiesEx(String token);

   @wsdlName("PropertyFilter")
   interface Filter extends ManagedObject {
      void destroy();
   }

   /**
    * Lacks the reportMissingObjectsInResults flag that the vSphere API's filter spec has.
    */
   class FilterSpec {
      private PropertySpec[] propSet;
      private ObjectSpec[] objectSet;

      public PropertySpec[] getPropSet() {
         return propSet;
      }

      public void setPropSet(PropertySpec[] propSet) {
         this.propSet = propSet;
      }

      public ObjectSpec[] getObjectSet() {
         return objectSet;
      }

      public void setObjectSet(ObjectSpec[] objectSet) {
         this.objectSet = objectSet;
      }
   }

   class PropertySpec {
      private TypeName type;
      private String[] pathSet;
      private boolean all;

      public TypeName getType() {
         return type;
      }

      public void setType(TypeName type) {
         this.type = type;
      }

      public String[] getPathSet() {
         return pathSet;
      }

      public void setPathSet(String[] pathSet) {
         this.pathSet = pathSet;
      }

      public boolean isAll() {
         return all;
      }

      public void setAll(boolean all) {
         this.all = all;
      }
   }

   /** Refers by name to a traversal spec of the same filter. */
   class SelectionSpec {
      private String name;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   /** From each object of the type, follows the property at the path to the objects it refers to. */
   class TraversalSpec extends SelectionSpec {
      private TypeName type;
      private String path;
      private boolean skip;
      private SelectionSpec[] selectSet;

      public TypeName getType() {
         return type;
      }

      public void setType(TypeName type) {
         this.type = type;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public boolean isSkip() {
         return skip;
      }

      public void setSkip(boolean skip) {
         this.skip = skip;
      }

      public SelectionSpec[] getSelectSet() {
         return selectSet;
      }

      public void setSelectSet(SelectionSpec[] selectSet) {
         this.selectSet = selectSet;
      }
   }

   class ObjectSpec {
      private ManagedObjectReference obj;
      private boolean skip;
      private SelectionSpec[] selectSet;

      public ManagedObjectReference getObj() {
         return obj;
      }

      public void setObj(ManagedObjectReference obj) {
         this.obj = obj;
      }

      public boolean isSkip() {
         return skip;
      }

      public void setSkip(boolean skip) {
         this.skip = skip;
      }

      public SelectionSpec[] getSelectSet() {
         return selectSet;
      }

      public void setSelectSet(SelectionSpec[] selectSet) {
         this.selectSet = selectSet;
      }
   }

   /**
    * Empty in this stub, unlike the vSphere API's retrieve options, which carry maxObjects, so no
    * page size can be asked for here.
    */
   class RetrieveOptions {
   }

   class RetrieveResult {
      private final String token;
      private final ObjectContent[] objects;

      public RetrieveResult(String token, ObjectContent[] objects) {
         this.token = token;
         this.objects = objects;
      }

      public String getToken() {
         return token;
      }

      public ObjectContent[] getObjects() {
         return objects;
      }
   }

   /**
    * Has no missing set, unlike the vSphere API's object content, so properties that could not be
    * read are not reported here.
    */
   class ObjectContent {
      private final ManagedObjectReference obj;
      private final DynamicProperty[] propSet;

      public ObjectContent(ManagedObjectReference obj, DynamicProperty[] propSet) {
         this.obj = obj;
         this.propSet = propSet;
      }

      public ManagedObjectReference getObj() {
         return obj;
      }

      public DynamicProperty[] getPropSet() {
         return propSet;
      }
   }
}
