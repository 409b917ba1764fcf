/*
 * Client-side contract for local libraries: create, delete, get, list and update. Each operation
 * comes in four forms, blocking or with an AsyncCallback, each with or without an
 * InvocationConfig. A caller therefore chooses both how the answer arrives and whether to pass
 * per-call settings. Blocking forms return the value or throw one of the listed standard errors;
 * callback forms return void and hand the same value to the callback, with Void for delete and
 * update. create takes a clientToken alongside the LibraryModel spec, and update reuses
 * LibraryModel as its update spec.
 */
package com.vmware.content;

/**
 * Extends LocalLibraryTypes for its shared nested types and Service as a bindings service. By
 * their documentation, delete, get and update each address one library by ID and may report
 * NotFoundException or InvalidElementTypeException, while list declares no errors and returns
 * identifiers only. update alone adds NotAllowedInCurrentStateException, ResourceBusy and
 * ConcurrentChange, so a caller changing a library must also handle a busy or concurrently
 * modified library.
 */
public interface LocalLibrary extends com.vmware.vapi.bindings.Service, com.vmware.content.LocalLibraryTypes {

    /**
     * Creates a local library.
     *</p>
     *
     *
     * @param clientToken A unique token generated on the client for each creation request.
     * @param createSpec specification for the local library to be created
     * @return ID of the created library if successful
     * @throws com.vmware.vapi.std.errors.InvalidArgumentException if <code>createSpec</code> is invalid
     * @throws com.vmware.vapi.std.errors.UnsupportedException For an unsupported library type.
     */

    public abstract java.lang.String create(java.lang.String clientToken, com.vmware.content.LibraryModel createSpec);

    /**
     * Creates a local library.
     *</p>
     *
     *
     * @param clientToken A unique token generated on the client for each creation request.
     * @param createSpec specification for the local library to be created
     * @return ID of the created library if successful
     * @throws com.vmware.vapi.std.errors.InvalidArgumentException if <code>createSpec</code> is invalid
     * @throws com.vmware.vapi.std.errors.UnsupportedException For an unsupported library type.
     */

    public abstract java.lang.String create(java.lang.String clientToken, com.vmware.content.LibraryModel createSpec, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);

    /**
     * Creates a local library.
     *</p>
     *
     *
     * @param clientToken A unique token generated on the client for each creation request.
     * @param createSpec specification for the local library to be created
     * @param asyncCallback Asynchronous result handler which returns the ID of the created
     * library if successful.
     * @throws com.vmware.vapi.std.errors.InvalidArgumentException if <code>createSpec</code> is invalid
     * @throws com.vmware.vapi.std.errors.UnsupportedException For an unsupported library type.
     */

    public abstract void create(java.lang.String clientToken, com.vmware.content.LibraryModel createSpec, com.vmware.vapi.bindings.client.AsyncCallback<java.lang.String> asyncCallback);

    /**
     * Creates a local library.
     *</p>
     *
     *
     * @param clientToken A unique token generated on the client for each creation request.
     * @param createSpec specification for the local library to be created
     * @param asyncCallback Asynchronous result handler which returns the ID of the created
     * library if successful.
     * @throws com.vmware.vapi.std.errors.InvalidArgumentException if <code>createSpec</code> is invalid
     * @throws com.vmware.vapi.std.errors.UnsupportedException For an unsupported library type.
     */

    public abstract void create(java.lang.String clientToken, com.vmware.content.LibraryModel createSpec, com.vmware.vapi.bindings.client.AsyncCallback<java.lang.String> asyncCallback, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);

    /**
     * Removes a local library.
     *</p>
     *
     *
     * @param libraryId identifier for the library to be deleted
     * @throws com.vmware.vapi.std.errors.NotFoundException if the library with given <code>libraryId</code> does not exist
     * @throws com.vmware.vapi.std.errors.InvalidElementTypeException if library with given <code>libraryId</code> is not a local library
     */

    public abstract void delete(java.lang.String libraryId);

    /**
     * Removes a local library.
     *</p>
     *
     *
     * @param libraryId identifier for the library to be deleted
     * @throws com.vmware.vapi.std.errors.NotFoundException if the library with given <code>libraryId</code> does not exist
     * @throws com.vmware.vapi.std.errors.InvalidElementTypeException if library with given <code>libraryId</code> is not a local library
     */

    public abstract void delete(java.lang.String libraryId, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);

    /**
     * Removes a local library.
     *</p>
     *
     *
     * @param libraryId identifier for the library to be deleted
     * @param asyncCallback Asynchronous result handler which returns None if deletion is successful
     * @throws com.vmware.vapi.std.errors.NotFoundException if the library with given <code>libraryId</code> does not exist
     * @throws com.vmware.vapi.std.errors.InvalidElementTypeException if library with given <code>libraryId</code> is not a local library
     */

    public abstract void delete(java.lang.String libraryId, com.vmware.vapi.bindings.client.AsyncCallback<java.lang.Void> asyncCallback);

    /**
     * Removes a local library.
     *</p>
     *
     *
     * @param libraryId identifier for the library to be deleted
     * @param asyncCallback Asynchronous result handler which returns None if deletion is successful
     * @throws com.vmware.vapi.std.errors.NotFoundException if the library with given <code>libraryId</code> does not exist
     * @throws com.vmware.vapi.std.errors.InvalidElementTypeException if library with given <code>libraryId</code> is not a local library
     */

    public abstract void delete(java.lang.String libraryId, com.vmware.vapi.bindings.client.AsyncCallback<java.lang.Void> asyncCallback, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);

    /**
     * Gets a local library object.
     *</p>
     *
     *
     * @param libraryId identifier of the library for which information should be retrieved
     * @return information about the library.
     * @throws com.vmware.vapi.std.errors.NotFoundException if the library with given <code>libraryId</code> does not exist
     * @throws com.vmware.vapi.std.errors.InvalidElementTypeException if the library with given <code>libraryId</code> is not a local library
     */

    public abstract com.vmware.content.LibraryModel get(java.lang.String libraryId);

    /**
     * Gets a local library object.
     *</p>
     *
     *
     * @param libraryId identifier of the library for which information should be retrieved
     * @return information about the library.
     * @throws com.vmware.vapi.std.errors.NotFoundException if the library with given <code>libraryId</code> does not exist
     * @throws com.vmware.vapi.std.errors.InvalidElementTypeException if the library with given <code>libraryId</code> is not a local library
     */

    public abstract com.vmware.content.LibraryModel get(java.lang.String libraryId, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);

    /**
     * Gets a local library object.
     *</p>
     *
     *
     * @param libraryId identifier of the library for which information should be retrieved
     * @param asyncCallback Asynchronous result handler which return information about the
     * library.
     * @throws com.vmware.vapi.std.errors.NotFoundException if the library with given <code>libraryId</code> does not exist
     * @throws com.vmware.vapi.std.errors.InvalidElementTypeException if the library with given <code>libraryId</code> is not a local library
     */

    public abstract void get(java.lang.String libraryId, com.vmware.vapi.bindings.client.AsyncCallback<com.vmware.content.LibraryModel> asyncCallback);

    /**
     * Gets a local library object.
     *</p>
     *
     *
     * @param libraryId identifier of the library for which information should be retrieved
     * @param asyncCallback Asynchronous result handler which return information about the
     * library.
     * @throws com.vmware.vapi.std.errors.NotFoundException if the library with given <code>libraryId</code> does not exist
     * @throws com.vmware.vapi.std.errors.InvalidElementTypeException if the library with given <code>libraryId</code> is not a local library
     */

    public abstract void get(java.lang.String libraryId, com.vmware.vapi.bindings.client.AsyncCallback<com.vmware.content.LibraryModel> asyncCallback, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);

    /**
     * Returns the list of local library identifiers.
     *</p>
     *
     *
     * @return list of local library identifiers.
     */

    public abstract java.util.List<java.lang.String> list();

    /**
     * Returns the list of local library identifiers.
     *</p>
     *
     *
     * @return list of local library identifiers.
     */

    public abstract java.util.List<java.lang.String> list(com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);

    /**
     * Returns the list of local library identifiers.
     *</p>
     *
     *
     * @param asyncCallback Asynchronous result handler returns the list of local library
     * identifiers.
     */

    public abstract void list(com.vmware.vapi.bindings.client.AsyncCallback<java.util.List<java.lang.String>> asyncCallback);

    /**
     * Returns the list of local library identifiers.
     *</p>
     *
     *
     * @param asyncCallback Asynchronous result handler returns the list of local library
     * identifiers.
     */

    public abstract void list(com.vmware.vapi.bindings.client.AsyncCallback<java.util.List<java.lang.String>> asyncCallback, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);

    /**
     * Updates a local library.
     *</p>
     *
     *
     * @param libraryId identifier of the library to be updated
     * @param updateSpec specification with the new details for the library
     * @throws com.vmware.vapi.std.errors.NotFoundException if the library with given <code>libraryId</code> does not exist
     * @throws com.vmware.vapi.std.errors.NotAllowedInCurrentStateException if the library with given <code>libraryId</code> is in a state that does not allow the update
     * @throws com.vmware.vapi.std.errors.InvalidElementTypeException if library with given <code>libraryId</code> exists but is not a
     *     local library
     * @throws com.vmware.vapi.std.errors.InvalidArgumentException if <code>updateSpec</code> is invalid
     * @throws com.vmware.vapi.std.errors.ResourceBusy if the library is busy with another operation
     * @throws com.vmware.vapi.std.errors.ConcurrentChange if the library has been modified by another operation while this
     *     operation was in progress.
     */

    public abstract void update(java.lang.String libraryId, com.vmware.content.LibraryModel updateSpec);

    /**
     * Updates a local library.
     *</p>
     *
     *
     * @param libraryId identifier of the library to be updated
     * @param updateSpec specification with the new details for the library
     * @throws com.vmware.vapi.std.errors.NotFoundException if the library with given <code>libraryId</code> does not exist
     * @throws com.vmware.vapi.std.errors.NotAllowedInCurrentStateException if the library with given <code>libraryId</code> is in a state that does not allow the update
     * @throws com.vmware.vapi.std.errors.InvalidElementTypeException if library with given <code>libraryId</code> exists but is not a
     *     local library
     * @throws com.vmware.vapi.std.errors.InvalidArgumentException if <code>updateSpec</code> is invalid
     * @throws com.vmware.vapi.std.errors.ResourceBusy if the library is busy with another operation
     * @throws com.vmware.vapi.std.errors.ConcurrentChange if the library has been modified by another operation while this
     *     operation was in progress.
     */

    public abstract void update(java.lang.String libraryId, com.vmware.content.LibraryModel updateSpec, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);

    /**
     * Updates a local library.
     *</p>
     *
     *
     * @param libraryId identifier of the library to be updated
     * @param updateSpec specification with the new details for the library
     * @param asyncCallback Asynchronous result handler which returns None if update is
     * successful
     * @throws com.vmware.vapi.std.errors.NotFoundException if the library with given <code>libraryId</code> does not exist
     * @throws com.vmware.vapi.std.errors.NotAllowedInCurrentStateException if the library with given <code>libraryId</code> is in a state that does not allow the update
     * @throws com.vmware.vapi.std.errors.InvalidElementTypeException if library with given <code>libraryId</code> exists but is not a
     *     local library
     * @throws com.vmware.vapi.std.errors.InvalidArgumentException if <code>updateSpec</code> is invalid
     * @throws com.vmware.vapi.std.errors.ResourceBusy if the library is busy with another operation
     * @throws com.vmware.vapi.std.errors.ConcurrentChange if the library has been modified by another operation while this
     *     operation was in progress.
     */

    public abstract void update(java.lang.String libraryId, com.vmware.content.LibraryModel updateSpec, com.vmware.vapi.bindings.client.AsyncCallback<java.lang.Void> asyncCallback);

    /**
     * Updates a local library.
     *</p>
     *
     *
     * @param libraryId identifier of the library to be updated
     * @param updateSpec specification with the new details for the library
     * @param asyncCallback Asynchronous result handler which returns None if update is
     * successful
     * @throws com.vmware.vapi.std.errors.NotFoundException if the library with given <code>libraryId</code> does not exist
     * @throws com.vmware.vapi.std.errors.NotAllowedInCurrentStateException if the library with given <code>libraryId</code> is in a state that does not allow the update
     * @throws com.vmware.vapi.std.errors.InvalidElementTypeException if library with given <code>libraryId</code> exists but is not a
     *     local library
     * @throws com.vmware.vapi.std.errors.InvalidArgumentException if <code>updateSpec</code> is invalid
     * @throws com.vmware.vapi.std.errors.ResourceBusy if the library is busy with another operation
     * @throws com.vmware.vapi.std.errors.ConcurrentChange if the library has been modified by another operation while this
     *     operation was in progress.
     */

    public abstract void update(java.lang.String libraryId, com.vmware.content.LibraryModel updateSpec, com.vmware.vapi.bindings.client.AsyncCallback<java.lang.Void> asyncCallback, com.vmware.vapi.bindings.client.InvocationConfig invocationConfig);
}
