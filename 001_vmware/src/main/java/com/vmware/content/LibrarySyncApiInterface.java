/*
 * Exposes a LibrarySyncProvider as the service com.vmware.content.library, with the operations
 * get, list, find and update. The constructor registers one inner ApiMethodSkeleton per operation.
 * On each call, doInvoke pulls typed arguments out of the incoming StructValue and calls the
 * provider synchronously. It then converts the return value with the shared type converter and
 * completes the AsyncHandle with that result, or with an error built from a RuntimeException. All
 * four methods share the single provider held in impl, along with this interface's identifier and
 * converter.
 */
package com.vmware.content;

/**
 * getIdentifier, getTypeConverter, registerMethod and createImplInstance are not defined here, so
 * they come from this base class.
 */
public class LibrarySyncApiInterface extends com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton {
    /**
     * Set once in the last constructor and never reassigned here; every doInvoke reads it at call
     * time, so all operations reach the same provider.
     */
    private LibrarySyncProvider impl;

    /**
     * Backs get: one library_id in, the value described by LibraryDefinitions.__getOutput out,
     * with notFound as its only declared error.
     */
    private class GetApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public GetApiMethod() {
            // Arguments in order: owning interface id, operation name, input and output types,
            // converter, declared error types, and TaskSupport.NONE, so no task form of the
            // operation is offered.
            super(LibrarySyncApiInterface.this.getIdentifier(),
                  "get",
                  LibraryDefinitions.__getInput,
                  LibraryDefinitions.__getOutput,
                  LibrarySyncApiInterface.this.getTypeConverter(),
                  java.util.Arrays.asList(
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          // Each declared error is wrapped in a TypeReference, so the error struct
                          // definition is obtained through resolve() rather than read while this
                          // constructor runs.
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                          }
                      }
                  ),
                  com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        /**
         * On the normal path and on a RuntimeException from the provider, asyncHandle is completed
         * before this method returns.
         */
        @Override
        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                             final com.vmware.vapi.data.StructValue inStruct,
                             com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            // Extraction sits outside the try block, so a failure while reading or casting the
            // argument leaves this method instead of becoming an error result.
            com.vmware.vapi.internal.bindings.StructValueExtractor extr = new com.vmware.vapi.internal.bindings.StructValueExtractor(inStruct, LibraryDefinitions.__getInput,
                                 LibrarySyncApiInterface.this.getTypeConverter());
            // The key must match the field name declared in __getInput exactly.
            java.lang.String libraryId = (java.lang.String) extr.valueForField("library_id");
            // The provider call, the conversion against __getOutput and the result wrapping all
            // sit inside the try, so a RuntimeException from any of them is reported as an error.
            try {
                asyncHandle.setResult(com.vmware.vapi.core.MethodResult.newResult(LibrarySyncApiInterface.this.getTypeConverter().
                                           convertToVapi(LibrarySyncApiInterface.this.impl.get(
                                                             libraryId, invocationContext)
                                                         , LibraryDefinitions.__getOutput)));
            } catch (RuntimeException ex) {
                // toErrorValue turns the exception into the error value sent back; only
                // RuntimeException is caught, so an Error passes through.
                asyncHandle.setResult(com.vmware.vapi.core.MethodResult.newErrorResult(toErrorValue(ex)));

            }
        }
    }

    /**
     * Backs list: it takes no arguments, and the null error list means it declares no error types.
     */
    private class ListApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public ListApiMethod() {
            super(LibrarySyncApiInterface.this.getIdentifier(),
                  "list",
                  LibraryDefinitions.__listInput,
                  LibraryDefinitions.__listOutput,
                  LibrarySyncApiInterface.this.getTypeConverter(),
                  null,
                  com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        /**
         * inStruct is never read because the operation has no parameters.
         */
        @Override
        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                             final com.vmware.vapi.data.StructValue inStruct,
                             com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            // Whatever list the provider returns, an empty one included, is converted against
            // __listOutput and set as the result.
            try {
                asyncHandle.setResult(com.vmware.vapi.core.MethodResult.newResult(LibrarySyncApiInterface.this.getTypeConverter().
                                           convertToVapi(LibrarySyncApiInterface.this.impl.list(
                                                             invocationContext)
                                                         , LibraryDefinitions.__listOutput)));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(com.vmware.vapi.core.MethodResult.newErrorResult(toErrorValue(ex)));

            }
        }
    }

    /**
     * Backs find: a FindSpec in, the identifiers described by __findOutput out, with
     * invalidArgument as its declared error.
     */
    private class FindApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public FindApiMethod() {
            super(LibrarySyncApiInterface.this.getIdentifier(),
                  "find",
                  LibraryDefinitions.__findInput,
                  LibraryDefinitions.__findOutput,
                  LibrarySyncApiInterface.this.getTypeConverter(),
                  java.util.Arrays.asList(
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                          }
                      }
                  ),
                  com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                             final com.vmware.vapi.data.StructValue inStruct,
                             com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            // As in get, extraction happens before the try block.
            com.vmware.vapi.internal.bindings.StructValueExtractor extr = new com.vmware.vapi.internal.bindings.StructValueExtractor(inStruct, LibraryDefinitions.__findInput,
                                 LibrarySyncApiInterface.this.getTypeConverter());
            // The value is cast straight to LibraryTypes.FindSpec, so the converter must yield
            // that binding type for the spec field.
            com.vmware.content.LibraryTypes.FindSpec spec = (com.vmware.content.LibraryTypes.FindSpec) extr.valueForField("spec");
            try {
                asyncHandle.setResult(com.vmware.vapi.core.MethodResult.newResult(LibrarySyncApiInterface.this.getTypeConverter().
                                           convertToVapi(LibrarySyncApiInterface.this.impl.find(
                                                             spec, invocationContext)
                                                         , LibraryDefinitions.__findOutput)));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(com.vmware.vapi.core.MethodResult.newErrorResult(toErrorValue(ex)));

            }
        }
    }

    /**
     * Backs update: library_id and update_spec in, nothing out, with notFound and invalidArgument
     * declared as errors.
     */
    private class UpdateApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public UpdateApiMethod() {
            super(LibrarySyncApiInterface.this.getIdentifier(),
                  "update",
                  LibraryDefinitions.__updateInput,
                  LibraryDefinitions.__updateOutput,
                  LibrarySyncApiInterface.this.getTypeConverter(),
                  java.util.Arrays.asList(
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                          }
                      }
                      ,
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                          }
                      }
                  ),
                  com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Follows the same pattern as get, except that no return value is converted.
         */
        @Override
        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                             final com.vmware.vapi.data.StructValue inStruct,
                             com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            // Both arguments are extracted before the try, so an extraction failure never reaches
            // the provider.
            com.vmware.vapi.internal.bindings.StructValueExtractor extr = new com.vmware.vapi.internal.bindings.StructValueExtractor(inStruct, LibraryDefinitions.__updateInput,
                                 LibrarySyncApiInterface.this.getTypeConverter());
            java.lang.String libraryId = (java.lang.String) extr.valueForField("library_id");
            // The cast requires the converter to produce a LibraryModel for update_spec.
            com.vmware.content.LibraryModel updateSpec = (com.vmware.content.LibraryModel) extr.valueForField("update_spec");
            try {
                // The provider call and the success result share one try, so a RuntimeException
                // from update is reported as an error and no success value is set.
                LibrarySyncApiInterface.this.impl.update(
                    libraryId, updateSpec, invocationContext);
                // The provider returns void, so success is reported with the shared VoidValue
                // instance instead of a converted value.
                asyncHandle.setResult(com.vmware.vapi.core.MethodResult.newResult(com.vmware.vapi.data.VoidValue.getInstance()));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(com.vmware.vapi.core.MethodResult.newErrorResult(toErrorValue(ex)));

            }
        }
    }

    /**
     * Passes a null class, leaving the choice of provider to createImplInstance and the
     * implementation name given in the next constructor.
     */
    public LibrarySyncApiInterface() {
        this((Class<? extends LibrarySyncProvider>) null);
    }

    /**
     * Obtains a provider through createImplInstance, then delegates to the constructor that stores
     * it.
     */
    public LibrarySyncApiInterface(java.lang.Class<? extends com.vmware.content.LibrarySyncProvider> implClazz) {
        // createImplInstance runs as an argument to this(...), before any instance exists, so it
        // must be static. It receives the requested class, an implementation class name and the
        // expected interface, and its result is cast to LibrarySyncProvider.
        this((LibrarySyncProvider) createImplInstance(implClazz, "com.vmware.content.impl.LibraryImpl", LibrarySyncProvider.class));
    }

    /**
     * Every constructor ends here, so the identifier, the null check and method registration
     * happen exactly once per instance.
     */
    public LibrarySyncApiInterface(com.vmware.content.LibrarySyncProvider impl) {
        // This fixes the identifier returned by getIdentifier, which every method constructor
        // reads, so super must run before any method object is built.
        super("com.vmware.content.library");
        // A null provider, including a null one from the no-argument path, is rejected here with
        // IllegalArgumentException.
        org.apache.commons.lang.Validate.notNull(impl);

        // Assigned before any method is registered, so no registered method can see impl unset.
        this.impl = impl;
        // Registration makes each operation reachable by its name under this interface. The inner
        // classes need the outer instance, which is why they are built here.
        registerMethod(new GetApiMethod());
        registerMethod(new ListApiMethod());
        registerMethod(new FindApiMethod());
        registerMethod(new UpdateApiMethod());
    }
}
