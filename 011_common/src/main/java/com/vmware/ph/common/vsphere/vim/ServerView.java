package com.vmware.ph.common.vsphere.vim;

import com.vmware.ph.common.MoRef;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.ExecutionException;

/**
 * Represents a connection to a single server. The generic C type parameter
 * signifies the type of the {@link ConnectionContext} used.
 */
public interface ServerView<C extends ConnectionContext> {

   C getConnectionContext();

   /**
    * Creates a new vmodl managed object stub reference for the provided ManagedObjectReference of a particular type.
    *
    * @param managedObjectClass the class of the managed object that the new stub reference will represent.
    * @param managedObjectReference the managed object reference that defines the referenced managed object
    * @return managed object Java object that represents the referenced managed object
    */
   <T extends ManagedObject> T createStub(Class<T> managedObjectClass, ManagedObjectReference managedObjectReference);

   /**
    * Creates a new vmodl managed object stub reference for the provided {@link MoRef}.
    *
    * @param moRef a managed object reference
    * @return managed object instance represents the managed object referenced by the {@link MoRef}.
    */
   <T extends ManagedObject> T createStub(MoRef moRef);

   /**
    * Creates and returns a new managed object stub for the given managed object type and mo ID.
    * @param managedObjectClass the type of the referenced managed object
    * @param moId mo ID part of the managed object reference
    * @return Returns a stub for the connection server managed object referenced by the provided type and mo ID.
    */
   <T extends ManagedObject> T createStub(Class<T> managedObjectClass, String moId);

   /**
    * Starts tracking this connection.
    */
   void start() throws InterruptedException, ExecutionException;

   /**
    * Stops tracking this connection.
    */
   void stop() throws InterruptedException, ExecutionException;
}
