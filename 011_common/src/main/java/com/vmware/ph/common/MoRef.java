package com.vmware.ph.common;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.InvalidType;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

/**
 * Managed Object Reference (MoRef) uniquely identifies a Managed object instance. Such an instance
 * is identified by its type, also called VMODL type (for example, VirtualMachine) and moid, also
 * called Managed Object ID (for example, vm-33).<br>
 * <br>
 * MoRef is also a component of VMODL and has its dynamic data variant here
 * {@link ManagedObjectReference}.<br>
 * <br>
 * <i>Note: It implements the MoRef data type in the Java bindings which is itself static data 
 * structure and not the entity it is referring to.</i>
 */
public class MoRef extends ManagedObjectReference {

   private static final long serialVersionUID = 1L;

   /**
    * Creates a Managed Object Reference.<br>
    * <i>Note: It implements the MoRef data type in the Java bindings which is itself static data 
    * structure and not the entity it is referring to.</i>
    * @param type The VMODL type name of the Managed object. For example, VirtualMachine.
    * @param moid The unique identified of the Managed object. For example, vm-33.
    */
   public MoRef(final String type, final String moid) {
      this.setType(type);
      this.setValue(moid);
   }

   /**
    * Creates a Managed Object Reference.<br>
    * <i>Note: It implements the MoRef data type in the Java bindings which is itself static data 
    * structure and not the entity it is referring to.</i>
    * @param clasz The class of the Managed object (implementing ManagedObject interface)
    * @param moid The unique identified of the Managed object. For example, vm-33.
    */
   public MoRef(final Class<? extends ManagedObject> clasz, final String moid) {
      this.setType(getVmodlTypeName(clasz));
      this.setValue(moid);
   }

   /**
    * Creates a Managed Object Reference from an existing MoRef.
    * <i>Note: It implements the MoRef data type in the Java bindings which is itself static data 
    * structure and not the entity it is referring to.</i>
    * @param mor Existing MoRef.
    */
   public MoRef(final ManagedObjectReference mor) {
      this.setType(mor.getType());
      this.setValue(mor.getValue());
   }

   /**
    * Utility method to return a VMODL type name for given binding class.
    * @param clasz Java binding class that implements {@link ManagedObject} and annotated with 
    * {@link wsdlName}.
    * @return The VMODL type name.
    */
   public static String getVmodlTypeName(final Class<? extends ManagedObject> clasz) {
      final wsdlName vmodlTypeName = clasz.getAnnotation(wsdlName.class);
      if (vmodlTypeName == null) {
         final InvalidType fault = new InvalidType();
         fault.setArgument(clasz.getName());
         throw fault;
      }
      return vmodlTypeName.value();
   }

   /**
    * Utility method to return a VMODL type for given binding class.
    * @param clasz Java binding class that implements {@link ManagedObject} and annotated with 
    * {@link wsdlName}.
    * @return The {@link wsdlName} annotation of the class.
    */
   public static wsdlName getVmodlType(final Class<? extends ManagedObject> clasz) {
      final wsdlName vmodlTypeName = clasz.getAnnotation(wsdlName.class);
      if (vmodlTypeName == null) {
         final InvalidType fault = new InvalidType();
         fault.setArgument(clasz.getName());
         throw fault;
      }
      return vmodlTypeName;
   }

   /**
    * Utility method to return a Java binding class for this MoRef. It will work only if 
    * the bindings of the type are in class path.
    * @return The Java binding class.
    */
   public Class<? extends ManagedObject> getBindingClass() {
      final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      final VmodlType vmodlType = typeMap.getVmodlType(this.getType());
      return vmodlType.getTypeClass();
   }

   /**
    * Utility method to translate from a string containing the VMODL type to the type object. For
    * this the bindings of the type need to be available in the class path.
    * @param objType A String containing the object type. For example, "VirtualMachine".
    * @return The {@link TypeName} object corresponding to the passed in type name.
    * @see VmodlType
    * @see TypeName
    */
   public static TypeName stringToType(
      final String objType) {
      final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      return new TypeNameImpl(typeMap.getVmodlType(objType));
   }
}
