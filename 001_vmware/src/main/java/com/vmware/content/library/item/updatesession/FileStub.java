/*
 * Acts as the client-side proxy for the File interface, turning each Java call into a remote
 * operation addressed under one fixed interface identifier. Each of validate, add, remove, list,
 * get and probe has four overloads, blocking or callback-based, each with or without an
 * InvocationConfig. The shorter forms forward with a null config. The full forms pack the
 * arguments into an input structure with a StructValueBuilder typed by the matching
 * FileDefinitions input definition. They then call the inherited invokeMethod or invokeMethodAsync
 * with a MethodIdentifier, the input and output definitions and a list of declared error struct
 * types. The class adds no fields; everything shared between calls is what the constructor hands
 * to Stub.
 */
package com.vmware.content.library.item.updatesession;

import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.internal.bindings.StructValueBuilder;
import com.vmware.vapi.internal.bindings.Stub;
import com.vmware.vapi.internal.bindings.TypeConverter;

import java.util.Arrays;
import java.util.List;

/**
 * The {@link FileStub} class implements the File interface
 */
public class FileStub extends Stub implements File {

    /**
     * Binds the stub to the interface name below, which becomes the ifaceId every MethodIdentifier
     * in this class is built from; the converter given here is handed to each StructValueBuilder
     * the operations create.
     */
    public FileStub(ApiProvider provider, TypeConverter converter, StubConfigurationBase config) {
        // The identifier is fixed for the class, so operations differ only in the method name
        // paired with it.
        super(provider,
                converter,
                new InterfaceIdentifier("com.vmware.content.library.item.updatesession.file"),
                config);
    }

    /**
     * Passes null for the converter and delegates to the full constructor, leaving to the Stub
     * constructor how a missing converter is handled.
     */
    public FileStub(ApiProvider provider, StubConfigurationBase config) {
        this(provider, null, config);
    }

    /**
     * Blocking validate with default invocation settings.
     */
    @Override
    public FileTypes.ValidationResult validate(String updateSessionId) {
        // The cast is required because a bare null would match both validate(String,
        // InvocationConfig) and validate(String, AsyncCallback), which Java rejects as ambiguous.
        return this.validate(updateSessionId, (InvocationConfig)null);
    }

    /**
     * Sends the session id as the only input field and returns the ValidationResult that
     * invokeMethod builds from __validateOutput. The declared errors are notFound and
     * notAllowedInCurrentState.
     */
    @Override
    public FileTypes.ValidationResult validate(
                String updateSessionId,
                InvocationConfig invocationConfig) {
        // The builder is typed by __validateInput, so the field added next goes into a value of
        // that input structure.
        StructValueBuilder strBuilder = new StructValueBuilder(FileDefinitions.__validateInput, converter);
        // update_session_id is the key under which the builder stores the id inside the
        // __validateInput structure.
        strBuilder.addStructField("update_session_id", updateSessionId);
        FileTypes.ValidationResult result = null;
        // invokeMethod hands back an untyped value, hence the cast to ValidationResult. The
        // MethodIdentifier pairs ifaceId with the operation name validate.
        result = (FileTypes.ValidationResult)invokeMethod(new MethodIdentifier(ifaceId, "validate"),
                                                          strBuilder,
                                                          FileDefinitions.__validateInput,
                                                          FileDefinitions.__validateOutput,
                                                          Arrays.asList(new Type[] {
                                                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                                                      // Each anonymous TypeReference reads its
                                                                      // StructDefinitions field only when resolve() is
                                                                      // called, not when the array is built, so the error
                                                                      // definitions are looked up lazily.
                                                                      @Override
                                                                      public StructType resolve() {
                                                                          return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                                                      }
                                                                  },
                                                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                                                      @Override
                                                                      public StructType resolve() {
                                                                          return com.vmware.vapi.std.errors.StructDefinitions.notAllowedInCurrentState;
                                                                      }
                                                                  },
                                                          }),
                                                          invocationConfig);
        // The value is returned exactly as invokeMethod produced it, and this method adds no
        // checks of its own.
        return result;
    }

    /**
     * Callback-based validate with default settings, in which the outcome reaches asyncCallback
     * instead of being returned.
     */
    @Override
    public void validate(
                String updateSessionId,
                final AsyncCallback<FileTypes.ValidationResult> asyncCallback) {
        // Only one three-argument validate exists, so a bare null would not be ambiguous here. The
        // cast still pins the call to the InvocationConfig overload.
        this.validate(updateSessionId, asyncCallback, (InvocationConfig)null);
    }

    /**
     * Builds the same input and the same two declared errors as the blocking validate, but passes
     * them with the callback to invokeMethodAsync. Both forms must be changed together, or
     * blocking and callback callers would send different inputs or declare different errors.
     */
    @Override
    public void validate(
                String updateSessionId,
                final AsyncCallback<FileTypes.ValidationResult> asyncCallback,
                InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(FileDefinitions.__validateInput, converter);
        strBuilder.addStructField("update_session_id", updateSessionId);
        // Nothing is returned; success or failure is delivered through the callback passed last.
        invokeMethodAsync(new MethodIdentifier(ifaceId, "validate"),
                          strBuilder,
                          FileDefinitions.__validateInput,
                          FileDefinitions.__validateOutput,
                          Arrays.asList(new Type[] {
                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                      @Override
                                      public StructType resolve() {
                                          return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                      }
                                  },
                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                      @Override
                                      public StructType resolve() {
                                          return com.vmware.vapi.std.errors.StructDefinitions.notAllowedInCurrentState;
                                      }
                                  },
                          }),
                          invocationConfig,
                          asyncCallback);
    }

    /**
     * Blocking add with default invocation settings.
     */
    @Override
    public FileTypes.Info add(
                String updateSessionId,
                FileTypes.AddSpec fileSpec) {
        // The cast matters because add(String, AddSpec, null) would otherwise match both the
        // InvocationConfig and the AsyncCallback three-argument overloads.
        return this.add(updateSessionId, fileSpec, (InvocationConfig)null);
    }

    /**
     * Sends the session id and the AddSpec as two input fields and returns the FileTypes.Info
     * built from __addOutput. With four declared errors, add lists more than any other operation
     * in this class.
     */
    @Override
    public FileTypes.Info add(
                String updateSessionId,
                FileTypes.AddSpec fileSpec,
                InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(FileDefinitions.__addInput, converter);
        strBuilder.addStructField("update_session_id", updateSessionId);
        // fileSpec goes in under file_spec alongside the session id, and both fields form the
        // single input value passed to invokeMethod.
        strBuilder.addStructField("file_spec", fileSpec);
        FileTypes.Info result = null;
        result = (FileTypes.Info)invokeMethod(new MethodIdentifier(ifaceId, "add"),
                                              strBuilder,
                                              FileDefinitions.__addInput,
                                              FileDefinitions.__addOutput,
                                              Arrays.asList(new Type[] {
                                                      new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                                          // The declared errors for add are invalidArgument,
                                                          // notFound, unauthorized and
                                                          // notAllowedInCurrentState. Changing this list also
                                                          // requires the same change in the callback-based add
                                                          // below.
                                                          @Override
                                                          public StructType resolve() {
                                                              return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                                          }
                                                      },
                                                      new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                                          @Override
                                                          public StructType resolve() {
                                                              return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                                          }
                                                      },
                                                      new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                                          @Override
                                                          public StructType resolve() {
                                                              return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                                                          }
                                                      },
                                                      new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                                          @Override
                                                          public StructType resolve() {
                                                              return com.vmware.vapi.std.errors.StructDefinitions.notAllowedInCurrentState;
                                                          }
                                                      },
                                              }),
                                              invocationConfig);
        return result;
    }

    /**
     * Callback-based add with default settings.
     */
    @Override
    public void add(
                String updateSessionId,
                FileTypes.AddSpec fileSpec,
                final AsyncCallback<FileTypes.Info> asyncCallback) {
        // Only one four-argument add exists, so the cast just keeps the target overload explicit.
        this.add(updateSessionId, fileSpec, asyncCallback, (InvocationConfig)null);
    }

    /**
     * Mirrors the blocking add: same two input fields and same four declared errors, but the Info
     * result is delivered to asyncCallback by invokeMethodAsync.
     */
    @Override
    public void add(
                String updateSessionId,
                FileTypes.AddSpec fileSpec,
                final AsyncCallback<FileTypes.Info> asyncCallback,
                InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(FileDefinitions.__addInput, converter);
        strBuilder.addStructField("update_session_id", updateSessionId);
        strBuilder.addStructField("file_spec", fileSpec);
        // The MethodIdentifier, input and output definitions here must stay identical to the
        // blocking add so both paths call the same remote operation.
        invokeMethodAsync(new MethodIdentifier(ifaceId, "add"),
                          strBuilder,
                          FileDefinitions.__addInput,
                          FileDefinitions.__addOutput,
                          Arrays.asList(new Type[] {
                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                      @Override
                                      public StructType resolve() {
                                          return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                      }
                                  },
                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                      @Override
                                      public StructType resolve() {
                                          return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                      }
                                  },
                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                      @Override
                                      public StructType resolve() {
                                          return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                                      }
                                  },
                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                      @Override
                                      public StructType resolve() {
                                          return com.vmware.vapi.std.errors.StructDefinitions.notAllowedInCurrentState;
                                      }
                                  },
                          }),
                          invocationConfig,
                          asyncCallback);
    }

    /**
     * Blocking remove with default settings, which returns nothing to the caller.
     */
    @Override
    public void remove(
                String updateSessionId,
                String fileName) {
        // The cast is needed because remove(String, String, null) would match both the
        // InvocationConfig overload and the AsyncCallback<Void> overload.
        this.remove(updateSessionId, fileName, (InvocationConfig)null);
    }

    /**
     * Sends the session id and file name and declares notFound and invalidArgument. The interface
     * method is void, so the result of invokeMethod is not kept.
     */
    @Override
    public void remove(
                String updateSessionId,
                String fileName,
                InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(FileDefinitions.__removeInput, converter);
        strBuilder.addStructField("update_session_id", updateSessionId);
        strBuilder.addStructField("file_name", fileName);
        // Unlike validate, add, list and get, the value returned by invokeMethod is not assigned,
        // even though __removeOutput is still passed as the output definition.
        invokeMethod(new MethodIdentifier(ifaceId, "remove"),
                     strBuilder,
                     FileDefinitions.__removeInput,
                     FileDefinitions.__removeOutput,
                     Arrays.asList(new Type[] {
                             new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                 @Override
                                 public StructType resolve() {
                                     return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                 }
                             },
                             new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                 @Override
                                 public StructType resolve() {
                                     return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                 }
                             },
                     }),
                     invocationConfig);
    }

    /**
     * Callback-based remove, where the callback is typed AsyncCallback<Void> because the operation
     * yields no value.
     */
    @Override
    public void remove(
                String updateSessionId,
                String fileName,
                final AsyncCallback<Void> asyncCallback) {
        // Forwards with a null config; only one four-argument remove exists, so the cast serves
        // readability.
        this.remove(updateSessionId, fileName, asyncCallback, (InvocationConfig)null);
    }

    /**
     * Same input fields and declared errors as the blocking remove, handed to invokeMethodAsync
     * together with the callback.
     */
    @Override
    public void remove(
                String updateSessionId,
                String fileName,
                final AsyncCallback<Void> asyncCallback,
                InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(FileDefinitions.__removeInput, converter);
        strBuilder.addStructField("update_session_id", updateSessionId);
        strBuilder.addStructField("file_name", fileName);
        // Keep the error order and contents in step with the blocking remove above.
        invokeMethodAsync(new MethodIdentifier(ifaceId, "remove"),
                          strBuilder,
                          FileDefinitions.__removeInput,
                          FileDefinitions.__removeOutput,
                          Arrays.asList(new Type[] {
                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                      @Override
                                      public StructType resolve() {
                                          return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                      }
                                  },
                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                      @Override
                                      public StructType resolve() {
                                          return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                      }
                                  },
                          }),
                          invocationConfig,
                          asyncCallback);
    }

    /**
     * Blocking list with default invocation settings.
     */
    @Override
    public List<FileTypes.Info> list(String updateSessionId) {
        // The cast is required because list(String, null) would match both list(String,
        // InvocationConfig) and list(String, AsyncCallback).
        return this.list(updateSessionId, (InvocationConfig)null);
    }

    /**
     * Sends only the session id and returns the FileTypes.Info entries built from __listOutput.
     * notFound is the only declared error.
     */
    @Override
    public List<FileTypes.Info> list(
                String updateSessionId,
                InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(FileDefinitions.__listInput, converter);
        strBuilder.addStructField("update_session_id", updateSessionId);
        List<FileTypes.Info> result = null;
        // The cast to List<FileTypes.Info> is unchecked. Element types are not verified here, so a
        // wrongly typed element would only fail where it is read as FileTypes.Info.
        result = (List<FileTypes.Info>)invokeMethod(new MethodIdentifier(ifaceId, "list"),
                                                    strBuilder,
                                                    FileDefinitions.__listInput,
                                                    FileDefinitions.__listOutput,
                                                    Arrays.asList(new Type[] {
                                                            new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                                                @Override
                                                                public StructType resolve() {
                                                                    return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                                                }
                                                            },
                                                    }),
                                                    invocationConfig);
        return result;
    }

    /**
     * Callback-based list with default settings.
     */
    @Override
    public void list(
                String updateSessionId,
                final AsyncCallback<List<FileTypes.Info>> asyncCallback) {
        this.list(updateSessionId, asyncCallback, (InvocationConfig)null);
    }

    /**
     * Same single input field and single declared error as the blocking list, with the list
     * delivered to asyncCallback.
     */
    @Override
    public void list(
                String updateSessionId,
                final AsyncCallback<List<FileTypes.Info>> asyncCallback,
                InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(FileDefinitions.__listInput, converter);
        strBuilder.addStructField("update_session_id", updateSessionId);
        invokeMethodAsync(new MethodIdentifier(ifaceId, "list"),
                          strBuilder,
                          FileDefinitions.__listInput,
                          FileDefinitions.__listOutput,
                          Arrays.asList(new Type[] {
                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                      @Override
                                      public StructType resolve() {
                                          return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                      }
                                  },
                          }),
                          invocationConfig,
                          asyncCallback);
    }

    /**
     * Blocking get with default invocation settings.
     */
    @Override
    public FileTypes.Info get(
                String updateSessionId,
                String fileName) {
        // The cast is required because get(String, String, null) would match both the
        // InvocationConfig and the AsyncCallback overloads.
        return this.get(updateSessionId, fileName, (InvocationConfig)null);
    }

    /**
     * Sends the session id and file name and returns one FileTypes.Info built from __getOutput. It
     * declares notFound and invalidArgument, the same pair as remove, though listed in that order.
     */
    @Override
    public FileTypes.Info get(
                String updateSessionId,
                String fileName,
                InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(FileDefinitions.__getInput, converter);
        strBuilder.addStructField("update_session_id", updateSessionId);
        strBuilder.addStructField("file_name", fileName);
        FileTypes.Info result = null;
        // The input fields match those of remove, but get keeps and casts the result instead of
        // discarding it.
        result = (FileTypes.Info)invokeMethod(new MethodIdentifier(ifaceId, "get"),
                                              strBuilder,
                                              FileDefinitions.__getInput,
                                              FileDefinitions.__getOutput,
                                              Arrays.asList(new Type[] {
                                                      new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                                          @Override
                                                          public StructType resolve() {
                                                              return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                                          }
                                                      },
                                                      new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                                          @Override
                                                          public StructType resolve() {
                                                              return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                                          }
                                                      },
                                              }),
                                              invocationConfig);
        return result;
    }

    /**
     * Callback-based get with default settings.
     */
    @Override
    public void get(
                String updateSessionId,
                String fileName,
                final AsyncCallback<FileTypes.Info> asyncCallback) {
        this.get(updateSessionId, fileName, asyncCallback, (InvocationConfig)null);
    }

    /**
     * Same input and declared errors as the blocking get, with the Info delivered to asyncCallback
     * by invokeMethodAsync.
     */
    @Override
    public void get(
                String updateSessionId,
                String fileName,
                final AsyncCallback<FileTypes.Info> asyncCallback,
                InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(FileDefinitions.__getInput, converter);
        strBuilder.addStructField("update_session_id", updateSessionId);
        strBuilder.addStructField("file_name", fileName);
        invokeMethodAsync(new MethodIdentifier(ifaceId, "get"),
                          strBuilder,
                          FileDefinitions.__getInput,
                          FileDefinitions.__getOutput,
                          Arrays.asList(new Type[] {
                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                      @Override
                                      public StructType resolve() {
                                          return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                      }
                                  },
                                  new TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                                      @Override
                                      public StructType resolve() {
                                          return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                      }
                                  },
                          }),
                          invocationConfig,
                          asyncCallback);
    }

    /**
     * Blocking probe with default settings; unlike every other operation here, it takes no session
     * id, only a source endpoint.
     */
    @Override
    public FileTypes.ProbeResult probe(TransferEndpoint sourceEndpoint) {
        // The cast is required because probe(TransferEndpoint, null) would match both the
        // InvocationConfig and the AsyncCallback overloads.
        return this.probe(sourceEndpoint, (InvocationConfig)null);
    }

    /**
     * Sends the endpoint as the single field source_endpoint and returns the ProbeResult built
     * from __probeOutput.
     */
    @Override
    public FileTypes.ProbeResult probe(
                TransferEndpoint sourceEndpoint,
                InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(FileDefinitions.__probeInput, converter);
        strBuilder.addStructField("source_endpoint", sourceEndpoint);
        FileTypes.ProbeResult result = null;
        // null is passed where the other operations pass an error list, so probe is the only
        // operation in this class that declares no error struct types.
        result = (FileTypes.ProbeResult)invokeMethod(new MethodIdentifier(ifaceId, "probe"),
                                                     strBuilder,
                                                     FileDefinitions.__probeInput,
                                                     FileDefinitions.__probeOutput,
                                                     null,
                                                     invocationConfig);
        return result;
    }

    /**
     * Callback-based probe with default settings.
     */
    @Override
    public void probe(
                TransferEndpoint sourceEndpoint,
                final AsyncCallback<FileTypes.ProbeResult> asyncCallback) {
        this.probe(sourceEndpoint, asyncCallback, (InvocationConfig)null);
    }

    /**
     * Same single input field and null error list as the blocking probe, with the ProbeResult
     * delivered to asyncCallback.
     */
    @Override
    public void probe(
                TransferEndpoint sourceEndpoint,
                final AsyncCallback<FileTypes.ProbeResult> asyncCallback,
                InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(FileDefinitions.__probeInput, converter);
        strBuilder.addStructField("source_endpoint", sourceEndpoint);
        // If declared errors are ever added to probe, they must be added to both this call and the
        // blocking one to keep the two paths alike.
        invokeMethodAsync(new MethodIdentifier(ifaceId, "probe"),
                          strBuilder,
                          FileDefinitions.__probeInput,
                          FileDefinitions.__probeOutput,
                          null,
                          invocationConfig,
                          asyncCallback);
    }
}
