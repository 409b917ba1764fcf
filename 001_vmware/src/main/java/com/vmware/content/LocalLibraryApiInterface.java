/*
 * Exposes a LocalLibraryProvider as the service com.vmware.content.local_library, with create,
 * delete, get, list and update. Each doInvoke extracts its arguments and hands the provider an
 * AsyncContextImpl. That context is built from the converter, the operation's output type, the
 * request context, the AsyncHandle and the method itself. doInvoke then returns without setting a
 * result, so completing the handle happens through that context, and no exception is caught in
 * this class. All operations share the one provider in impl.
 */
package com.vmware.content;

/**
 * Identifier, converter, registration and the static createImplInstance are inherited from this
 * base class.
 */
public class LocalLibraryApiInterface extends com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton {
    /**
     * Set once by the last constructor, before registration; each doInvoke reads it per call.
     */
    private LocalLibraryProvider impl;

    /**
     * Backs create: client_token and create_spec in, the __createOutput value out through the
     * context, with invalidArgument and unsupported declared as errors.
     */
    private class CreateApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public CreateApiMethod() {
            // Arguments follow the same order as every other operation: interface id, name, input
            // and output types, converter, declared errors and no task support.
            super(LocalLibraryApiInterface.this.getIdentifier(),
                  "create",
                  LocalLibraryDefinitions.__createInput,
                  LocalLibraryDefinitions.__createOutput,
                  LocalLibraryApiInterface.this.getTypeConverter(),
                  java.util.Arrays.asList(
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          // The error definitions are reached through resolve() rather than read
                          // while this constructor runs.
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                          }
                      }
                      ,
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.unsupported;
                          }
                      }
                  ),
                  com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Returns as soon as the provider call returns; the result may reach asyncHandle later
         * through the context.
         */
        @Override
        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                             final com.vmware.vapi.data.StructValue inStruct,
                             com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            // Field keys must match the names in __createInput, and the casts require the
            // converter to yield a String and a LibraryModel.
            com.vmware.vapi.internal.bindings.StructValueExtractor extr = new com.vmware.vapi.internal.bindings.StructValueExtractor(inStruct, LocalLibraryDefinitions.__createInput,
                                 LocalLibraryApiInterface.this.getTypeConverter());
            java.lang.String clientToken = (java.lang.String) extr.valueForField("client_token");
            com.vmware.content.LibraryModel createSpec = (com.vmware.content.LibraryModel) extr.valueForField("create_spec");
            // No try block surrounds this call, so a RuntimeException thrown synchronously by the
            // provider leaves doInvoke instead of becoming an error result here. Passing this
            // gives the context the method it belongs to.
            LocalLibraryApiInterface.this.impl.create(
                clientToken, createSpec, new com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl(
                    LocalLibraryApiInterface.this.getTypeConverter(),
                    LocalLibraryDefinitions.__createOutput,
                    invocationContext,
                    asyncHandle,
                    this));
        }
    }

    /**
     * Backs delete: one library_id in, no value on success, with invalidElementType and notFound
     * declared as errors.
     */
    private class DeleteApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public DeleteApiMethod() {
            super(LocalLibraryApiInterface.this.getIdentifier(),
                  "delete",
                  LocalLibraryDefinitions.__deleteInput,
                  LocalLibraryDefinitions.__deleteOutput,
                  LocalLibraryApiInterface.this.getTypeConverter(),
                  java.util.Arrays.asList(
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.invalidElementType;
                          }
                      }
                      ,
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                          }
                      }
                  ),
                  com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                             final com.vmware.vapi.data.StructValue inStruct,
                             com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            com.vmware.vapi.internal.bindings.StructValueExtractor extr = new com.vmware.vapi.internal.bindings.StructValueExtractor(inStruct, LocalLibraryDefinitions.__deleteInput,
                                 LocalLibraryApiInterface.this.getTypeConverter());
            // Extraction happens before the provider is reached, so if it fails the provider never
            // runs.
            java.lang.String libraryId = (java.lang.String) extr.valueForField("library_id");
            // __deleteOutput goes into the context so that whatever the provider reports on
            // completion can be converted.
            LocalLibraryApiInterface.this.impl.delete(
                libraryId, new com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl(
                    LocalLibraryApiInterface.this.getTypeConverter(),
                    LocalLibraryDefinitions.__deleteOutput,
                    invocationContext,
                    asyncHandle,
                    this));
        }
    }

    /**
     * Backs get: library_id in, the __getOutput library value out, with notFound and
     * invalidElementType declared as errors.
     */
    private class GetApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public GetApiMethod() {
            super(LocalLibraryApiInterface.this.getIdentifier(),
                  "get",
                  LocalLibraryDefinitions.__getInput,
                  LocalLibraryDefinitions.__getOutput,
                  LocalLibraryApiInterface.this.getTypeConverter(),
                  java.util.Arrays.asList(
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                          }
                      }
                      ,
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.invalidElementType;
                          }
                      }
                  ),
                  com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                             final com.vmware.vapi.data.StructValue inStruct,
                             com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            com.vmware.vapi.internal.bindings.StructValueExtractor extr = new com.vmware.vapi.internal.bindings.StructValueExtractor(inStruct, LocalLibraryDefinitions.__getInput,
                                 LocalLibraryApiInterface.this.getTypeConverter());
            java.lang.String libraryId = (java.lang.String) extr.valueForField("library_id");
            // Uses the same hand-off as create; the converter and __getOutput are passed so the
            // context can turn the provider's result into a data value.
            LocalLibraryApiInterface.this.impl.get(
                libraryId, new com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl(
                    LocalLibraryApiInterface.this.getTypeConverter(),
                    LocalLibraryDefinitions.__getOutput,
                    invocationContext,
                    asyncHandle,
                    this));
        }
    }

    /**
     * Backs list: it takes no arguments, and the null error list means no declared errors.
     */
    private class ListApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public ListApiMethod() {
            super(LocalLibraryApiInterface.this.getIdentifier(),
                  "list",
                  LocalLibraryDefinitions.__listInput,
                  LocalLibraryDefinitions.__listOutput,
                  LocalLibraryApiInterface.this.getTypeConverter(),
                  null,
                  com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                             final com.vmware.vapi.data.StructValue inStruct,
                             com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            // inStruct is ignored because list has no parameters; only the context goes to the
            // provider.
            LocalLibraryApiInterface.this.impl.list(
                new com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl(
                    LocalLibraryApiInterface.this.getTypeConverter(),
                    LocalLibraryDefinitions.__listOutput,
                    invocationContext,
                    asyncHandle,
                    this));
        }
    }

    /**
     * Backs update, which has the widest error set of these operations: notFound,
     * notAllowedInCurrentState, invalidElementType, invalidArgument, resourceBusy and
     * concurrentChange.
     */
    private class UpdateApiMethod extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public UpdateApiMethod() {
            super(LocalLibraryApiInterface.this.getIdentifier(),
                  "update",
                  LocalLibraryDefinitions.__updateInput,
                  LocalLibraryDefinitions.__updateOutput,
                  LocalLibraryApiInterface.this.getTypeConverter(),
                  java.util.Arrays.asList(
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                          }
                      }
                      ,
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.notAllowedInCurrentState;
                          }
                      }
                      ,
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.invalidElementType;
                          }
                      }
                      ,
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                          }
                      }
                      ,
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                          }
                      }
                      ,
                      new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                          @Override public com.vmware.vapi.bindings.type.StructType resolve() {
                              return com.vmware.vapi.std.errors.StructDefinitions.concurrentChange;
                          }
                      }
                  ),
                  com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                             final com.vmware.vapi.data.StructValue inStruct,
                             com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            // As in the other operations, both arguments are extracted before the provider is
            // called.
            com.vmware.vapi.internal.bindings.StructValueExtractor extr = new com.vmware.vapi.internal.bindings.StructValueExtractor(inStruct, LocalLibraryDefinitions.__updateInput,
                                 LocalLibraryApiInterface.this.getTypeConverter());
            java.lang.String libraryId = (java.lang.String) extr.valueForField("library_id");
            // update_spec is a whole LibraryModel, the same type that create takes as its spec.
            com.vmware.content.LibraryModel updateSpec = (com.vmware.content.LibraryModel) extr.valueForField("update_spec");
            // Passes both arguments plus a context holding __updateOutput, which is used to
            // convert the completion value.
            LocalLibraryApiInterface.this.impl.update(
                libraryId, updateSpec, new com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl(
                    LocalLibraryApiInterface.this.getTypeConverter(),
                    LocalLibraryDefinitions.__updateOutput,
                    invocationContext,
                    asyncHandle,
                    this));
        }
    }

    /**
     * A null class leaves the provider choice to createImplInstance and the implementation name
     * passed in the next constructor.
     */
    public LocalLibraryApiInterface() {
        this((Class<? extends LocalLibraryProvider>) null);
    }

    public LocalLibraryApiInterface(java.lang.Class<? extends com.vmware.content.LocalLibraryProvider> implClazz) {
        // Runs as an argument to this(...), before super, hence the static call; the result is
        // cast to LocalLibraryProvider.
        this((LocalLibraryProvider) createImplInstance(implClazz, "com.vmware.content.impl.LocalLibraryImpl", LocalLibraryProvider.class));
    }

    public LocalLibraryApiInterface(com.vmware.content.LocalLibraryProvider impl) {
        // getIdentifier returns this id, so it must be set before any of the method objects below
        // are built.
        super("com.vmware.content.local_library");
        // A null provider, including a null one from the no-argument path, raises
        // IllegalArgumentException here.
        org.apache.commons.lang.Validate.notNull(impl);

        // Assigned ahead of registration, so no registered method can meet an unset impl.
        this.impl = impl;
        // Each registration makes one operation reachable by its name under this interface.
        registerMethod(new CreateApiMethod());
        registerMethod(new DeleteApiMethod());
        registerMethod(new GetApiMethod());
        registerMethod(new ListApiMethod());
        registerMethod(new UpdateApiMethod());
    }
}
