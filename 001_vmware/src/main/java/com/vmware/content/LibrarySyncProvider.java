/*
 * Declares the server-side contract that LibrarySyncApiInterface calls: get, list, find and update
 * on libraries. Each method receives the request's InvocationContext and answers synchronously,
 * either with a return value or by throwing an exception.
 */
package com.vmware.content;

/**
 * Extends LibraryTypes, so implementations can use FindSpec and RESOURCE_TYPE unqualified. A
 * RuntimeException thrown from any method is turned into an error result by the calling ApiMethod.
 */
public interface LibrarySyncProvider extends com.vmware.vapi.bindings.Service, com.vmware.content.LibraryTypes {

    /**
     * Gets a library object.
     *</p>
     */

    public com.vmware.content.LibraryModel get(
        java.lang.String libraryId, com.vmware.vapi.bindings.server.InvocationContext invocationContext);

    /**
     * Returns the list of all library identifiers.
     *</p>
     */

    public java.util.List<java.lang.String> list(com.vmware.vapi.bindings.server.InvocationContext invocationContext);

    /**
     * Returns the list of library identifiers that matches the specification.
     *</p>
     */

    public java.util.List<java.lang.String> find(
        com.vmware.content.LibraryTypes.FindSpec spec, com.vmware.vapi.bindings.server.InvocationContext invocationContext);

    /**
     * Updates a library.
     *</p>
     */

    public void update(
        java.lang.String libraryId, com.vmware.content.LibraryModel updateSpec, com.vmware.vapi.bindings.server.InvocationContext invocationContext);
}
