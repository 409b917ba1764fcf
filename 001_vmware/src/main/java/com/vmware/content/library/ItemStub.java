/*
 * Maps each operation of Item onto a remote call to the interface named in the constructor. Every
 * operation has four overloads. The plain synchronous form and the plain callback form each pass a
 * null InvocationConfig on to a full form, and only the full form does the work. A full form packs
 * its arguments by name into a StructValueBuilder built on the matching ItemDefinitions input
 * struct. It then passes the builder, the input and output definitions and a list of lazily
 * resolved error struct types to invokeMethod or invokeMethodAsync from the Stub base. This class
 * holds no state of its own, so calls need no particular order.
 */
package com.vmware.content.library;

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
 * Each Java method here is linked to its remote operation only by the string in its
 * MethodIdentifier. Renaming a Java method leaves the remote target unchanged, but editing one of
 * those strings changes which operation is called, and the compiler cannot catch a mismatch.
 */
public class ItemStub extends Stub implements
        Item {

    /**
     * This is the main constructor, and the other constructor funnels into it. All operation
     * methods pair ifaceId with an operation name, so every call made through one instance
     * addresses the single interface chosen here.
     */
    public ItemStub(ApiProvider apiProvider, TypeConverter typeConverter, StubConfigurationBase config) {
        // The interface identifier is a plain string literal. It must match the name the provider
        // serves, and a typo shows up only when a call is made, not at compile time.
        super(apiProvider, typeConverter, new InterfaceIdentifier("com.vmware.content.library.item"), config);
    }

    /**
     * This is a convenience constructor for callers that have no TypeConverter of their own. Apart
     * from the converter, it sets up the stub exactly like the three-argument constructor.
     */
    public ItemStub(ApiProvider apiProvider, StubConfigurationBase config) {
        // Delegates with a null converter. Whatever a null converter leads to is decided by the
        // Stub base constructor, not here.
        this(apiProvider, null, config);
    }

    /**
     * Copies a Content Library item to a library.
     *
     * @param clientToken client token sent with the request.
     * @param sourceLibraryItemId identifier of the source item.
     * @param destinationCreateSpec specification for the new item to be created.
     * @return identifier of the new item.
     * @throws com.vmware.vapi.std.errors.NotFound
     * @throws com.vmware.vapi.std.errors.InvalidArgument
     * @throws com.vmware.vapi.std.errors.InvalidElementType
     * @throws com.vmware.vapi.std.errors.ResourceInaccessible
     * @throws com.vmware.vapi.std.errors.NotAllowedInCurrentState
     */
    @Override
    public String copy(String clientToken,
                       String sourceLibraryItemId,
                       ItemModel destinationCreateSpec) {
        // The cast on null is required. copy has two four-argument overloads, one ending in
        // InvocationConfig and one ending in AsyncCallback<String>, so a bare null would be
        // ambiguous and would not compile. With the cast, the call goes to the synchronous full
        // form with no per-call configuration.
        return copy(clientToken, sourceLibraryItemId, destinationCreateSpec, (InvocationConfig) null);
    }

    /**
     * Copies a Content Library item to a library.
     *
     * @param clientToken client token sent with the request.
     * @param sourceLibraryItemId identifier of the source item.
     * @param destinationCreateSpec specification for the new item to be created.
     * @param invocationConfig the InvocationConfig for the request.
     * @return identifier of the new item.
     * @throws com.vmware.vapi.std.errors.NotFound
     * @throws com.vmware.vapi.std.errors.InvalidArgument
     * @throws com.vmware.vapi.std.errors.InvalidElementType
     * @throws com.vmware.vapi.std.errors.ResourceInaccessible
     * @throws com.vmware.vapi.std.errors.NotAllowedInCurrentState
     */
    @Override
    public String copy(String clientToken,
                       String sourceLibraryItemId,
                       ItemModel destinationCreateSpec,
                       InvocationConfig invocationConfig) {
        // Starts as null and is replaced by the cast value that invokeMethod returns. If
        // invokeMethod throws, this method exits by that exception and returns nothing.
        String result = null;
        // The builder is tied to the copy input definition and to the converter. The names added
        // below are the snake_case field names of that struct, not the Java parameter names. They
        // must stay in step with __copyInput, because a misspelt name is not caught by the
        // compiler.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__copyInput, converter);
        // Arguments are added as they are given, with no null check here. How a null clientToken
        // or a null spec is treated is left to the builder and the input definition.
        strBuilder.addStructField("client_token", clientToken);
        strBuilder.addStructField("source_library_item_id", sourceLibraryItemId);
        // All three fields are filled on every call. The async copy below repeats these same three
        // lines, so the two must be changed together.
        strBuilder.addStructField("destination_create_spec", destinationCreateSpec);
        // The input definition is passed again beside the builder, and __copyOutput describes the
        // reply. The Object that comes back is cast to String. If the output definition ever
        // converted to some other Java type, this cast would throw ClassCastException. The list
        // that follows names the error structs copy may report.
        result = (String) invokeMethod(new MethodIdentifier(ifaceId, "copy"), strBuilder,
                  ItemDefinitions.__copyInput,
                  ItemDefinitions.__copyOutput,
                  Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               // Each anonymous TypeReference reads its
                                               // StructDefinitions field only inside resolve().
                                               // Building the list therefore does not touch the
                                               // error definitions. They are read only when
                                               // something calls resolve().
                                               @Override
                                               public StructType resolve() {
                                                   // This is the first of the five error types declared
                                                   // for copy. Copy and the async copy declare the same
                                                   // five, in the same order.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // InvalidArgument comes before InvalidElementType
                                                   // here and in create. update declares the same two
                                                   // in the opposite order.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidElementType;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // ResourceInaccessible appears only in the two copy
                                                   // lists. No other operation in this class declares
                                                   // it.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.resourceInaccessible;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // NotAllowedInCurrentState closes the list. Of the
                                                   // operations here, only copy, create and update
                                                   // declare it.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notAllowedInCurrentState;
                                               }
                                           }
                                       ), invocationConfig);
        // Returns the new item's identifier exactly as invokeMethod produced it, with no further
        // checks.
        return result;
    }

    /**
     * Copies a Content Library item to a library.
     *
     * @param clientToken client token sent with the request.
     * @param sourceLibraryItemId identifier of the source item.
     * @param destinationCreateSpec specification for the new item to be created.
     * @param asyncCallback callback notified with the outcome of the invocation;
     * its result is the identifier of the new item.
     */
    @Override
    public void copy(String clientToken,
                     String sourceLibraryItemId,
                     ItemModel destinationCreateSpec,
                     AsyncCallback<String> asyncCallback) {
        // Only one five-argument copy exists, so this cast is not needed to pick the overload. It
        // marks the trailing null as a missing InvocationConfig and keeps this call in line with
        // the other forwarding overloads.
        copy(clientToken, sourceLibraryItemId, destinationCreateSpec, asyncCallback, (InvocationConfig) null);
    }

    /**
     * Copies a Content Library item to a library.
     *
     * @param clientToken client token sent with the request.
     * @param sourceLibraryItemId identifier of the source item.
     * @param destinationCreateSpec specification for the new item to be created.
     * @param asyncCallback callback notified with the outcome of the invocation;
     * its result is the identifier of the new item.
     * @param invocationConfig the InvocationConfig for the request.
     */
    @Override
    public void copy(String clientToken,
                     String sourceLibraryItemId,
                     ItemModel destinationCreateSpec,
                     AsyncCallback<String> asyncCallback,
                     InvocationConfig invocationConfig) {

        // Packs the arguments exactly as the synchronous full copy does, against the same
        // __copyInput definition. Both rely on the same field names, so any change to one must be
        // copied to the other.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__copyInput, converter);
        strBuilder.addStructField("client_token", clientToken);
        strBuilder.addStructField("source_library_item_id", sourceLibraryItemId);
        strBuilder.addStructField("destination_create_spec", destinationCreateSpec);
        // This method is void, so the new item's identifier can reach the caller only through
        // asyncCallback. The callback is passed last, after invocationConfig. The error list below
        // repeats the synchronous one entry for entry.
        invokeMethodAsync(new MethodIdentifier(ifaceId, "copy"), strBuilder,
                          ItemDefinitions.__copyInput,
                          ItemDefinitions.__copyOutput,
                          Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // The error references here are separate objects
                                                   // from the ones in the synchronous copy. An error
                                                   // type added there must be added here as well.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidElementType;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // ResourceInaccessible is here too, keeping the
                                                   // async copy's five declared errors identical to the
                                                   // synchronous copy's.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.resourceInaccessible;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notAllowedInCurrentState;
                                               }
                                           }
                                       ), invocationConfig, asyncCallback);
    }

    /**
     * Creates a library item.
     *
     * @param clientToken client token sent with the request.
     * @param createSpec specification for the new item to be created.
     * @return identifier of the new item.
     * @throws com.vmware.vapi.std.errors.NotFound
     * @throws com.vmware.vapi.std.errors.InvalidArgument
     * @throws com.vmware.vapi.std.errors.InvalidElementType
     * @throws com.vmware.vapi.std.errors.NotAllowedInCurrentState
     */
    @Override
    public String create(String clientToken,
                         ItemModel createSpec) {
        // The cast is required. create(String, ItemModel, InvocationConfig) and create(String,
        // ItemModel, AsyncCallback<String>) both accept a null third argument, so a bare null
        // would not compile.
        return create(clientToken, createSpec, (InvocationConfig) null);
    }

    /**
     * Creates a library item.
     *
     * @param clientToken client token sent with the request.
     * @param createSpec specification for the new item to be created.
     * @param invocationConfig the InvocationConfig for the request.
     * @return identifier of the new item.
     * @throws com.vmware.vapi.std.errors.NotFound
     * @throws com.vmware.vapi.std.errors.InvalidArgument
     * @throws com.vmware.vapi.std.errors.InvalidElementType
     * @throws com.vmware.vapi.std.errors.NotAllowedInCurrentState
     */
    @Override
    public String create(String clientToken,
                         ItemModel createSpec,
                         InvocationConfig invocationConfig) {
        // Starts as null and holds the identifier returned for the created item. It stays unset
        // only when invokeMethod throws.
        String result = null;
        // Uses the create input definition. Unlike copy, there is no source item, so only two
        // fields are packed.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__createInput, converter);
        strBuilder.addStructField("client_token", clientToken);
        // The field names client_token and create_spec must match __createInput. Each value goes
        // in as given, with no local validation.
        strBuilder.addStructField("create_spec", createSpec);
        // The reply is read through __createOutput and cast to String. Four error types are
        // declared: the copy set without ResourceInaccessible.
        result = (String) invokeMethod(new MethodIdentifier(ifaceId, "create"), strBuilder,
                  ItemDefinitions.__createInput,
                  ItemDefinitions.__createOutput,
                  Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // NotFound is still declared for create, even though
                                                   // create takes no item identifier.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidElementType;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // This is the last of create's four error types. The
                                                   // async create declares the same four in the same
                                                   // order.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notAllowedInCurrentState;
                                               }
                                           }
                                       ), invocationConfig);
        // Returns the new item's identifier unchanged.
        return result;
    }

    /**
     * Creates a library item.
     *
     * @param clientToken client token sent with the request.
     * @param createSpec specification for the new item to be created.
     * @param asyncCallback callback notified with the outcome of the invocation;
     * its result is the identifier of the new item.
     */
    @Override
    public void create(String clientToken,
                       ItemModel createSpec,
                       AsyncCallback<String> asyncCallback) {
        // Only one four-argument create takes a callback, so the cast only labels the null. It
        // does not decide which overload is chosen.
        create(clientToken, createSpec, asyncCallback, (InvocationConfig) null);
    }

    /**
     * Creates a library item.
     *
     * @param clientToken client token sent with the request.
     * @param createSpec specification for the new item to be created.
     * @param asyncCallback callback notified with the outcome of the invocation;
     * its result is the identifier of the new item.
     * @param invocationConfig the InvocationConfig for the request.
     */
    @Override
    public void create(String clientToken,
                       ItemModel createSpec,
                       AsyncCallback<String> asyncCallback,
                       InvocationConfig invocationConfig) {

        // Same packing as the synchronous create. The two forms share __createInput and must keep
        // identical field names.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__createInput, converter);
        strBuilder.addStructField("client_token", clientToken);
        strBuilder.addStructField("create_spec", createSpec);
        // Void method, so the created item's identifier is delivered only through asyncCallback.
        // Its four error types mirror the synchronous create.
        invokeMethodAsync(new MethodIdentifier(ifaceId, "create"), strBuilder,
                          ItemDefinitions.__createInput,
                          ItemDefinitions.__createOutput,
                          Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // A separate TypeReference instance from the
                                                   // synchronous create's. Edits to the error set have
                                                   // to be made in both places.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidElementType;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notAllowedInCurrentState;
                                               }
                                           }
                                       ), invocationConfig, asyncCallback);
    }

    /**
     * Deletes a Content Library item.
     *
     * @param libraryItemId identifier of the item to be deleted.
     * @throws com.vmware.vapi.std.errors.InvalidElementType
     * @throws com.vmware.vapi.std.errors.NotFound
     */
    @Override
    public void delete(String libraryItemId) {
        // The cast is required. delete(String, InvocationConfig) and delete(String,
        // AsyncCallback<Void>) both accept null as the second argument, so a bare null would be
        // ambiguous.
        delete(libraryItemId, (InvocationConfig) null);
    }

    /**
     * Deletes a Content Library item.
     *
     * @param libraryItemId identifier of the item to be deleted.
     * @param invocationConfig the InvocationConfig for the request.
     * @throws com.vmware.vapi.std.errors.InvalidElementType
     * @throws com.vmware.vapi.std.errors.NotFound
     */
    @Override
    public void delete(String libraryItemId,
                       InvocationConfig invocationConfig) {
        // Only one field is packed, library_item_id, because delete needs nothing besides the
        // item's identifier.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__deleteInput, converter);
        strBuilder.addStructField("library_item_id", libraryItemId);
        // Whatever invokeMethod returns is discarded, since delete has no result, but
        // __deleteOutput is still passed along. Only two error types are declared, with
        // InvalidElementType listed before NotFound, unlike the other operations.
        invokeMethod(new MethodIdentifier(ifaceId, "delete"), strBuilder,
                  ItemDefinitions.__deleteInput,
                  ItemDefinitions.__deleteOutput,
                  Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // InvalidElementType leads delete's error list. In
                                                   // copy, create and update it comes later.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidElementType;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // NotFound is the second and last error type for
                                                   // delete.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                               }
                                           }
                                       ), invocationConfig);
    }

    /**
     * Deletes a Content Library item.
     *
     * @param libraryItemId identifier of the item to be deleted.
     * @param asyncCallback callback notified with the outcome of the invocation.
     */
    @Override
    public void delete(String libraryItemId,
                       AsyncCallback<Void> asyncCallback) {
        // Only one three-argument delete exists, so the cast just marks the null as a missing
        // InvocationConfig.
        delete(libraryItemId, asyncCallback, (InvocationConfig) null);
    }

    /**
     * Deletes a Content Library item.
     *
     * @param libraryItemId identifier of the item to be deleted.
     * @param asyncCallback callback notified with the outcome of the invocation.
     * @param invocationConfig the InvocationConfig for the request.
     */
    @Override
    public void delete(String libraryItemId,
                       AsyncCallback<Void> asyncCallback,
                       InvocationConfig invocationConfig) {

        // Packs the same single field as the synchronous delete, against the same __deleteInput.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__deleteInput, converter);
        strBuilder.addStructField("library_item_id", libraryItemId);
        // The callback is typed AsyncCallback<Void>, so a successful delete carries no value to
        // it. The two error types match the synchronous delete in the same order.
        invokeMethodAsync(new MethodIdentifier(ifaceId, "delete"), strBuilder,
                          ItemDefinitions.__deleteInput,
                          ItemDefinitions.__deleteOutput,
                          Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // Kept in the same position as in the synchronous
                                                   // delete, so that both forms declare identical
                                                   // lists.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidElementType;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                               }
                                           }
                                       ), invocationConfig, asyncCallback);
    }

    /**
     * Gets the properties of an item.
     *
     * @param libraryItemId identifier of the item.
     * @return information about the item.
     * @throws com.vmware.vapi.std.errors.NotFound
     */
    @Override
    public ItemModel get(String libraryItemId) {
        // The cast is required. get(String, InvocationConfig) and get(String,
        // AsyncCallback<ItemModel>) would both accept a bare null.
        return get(libraryItemId, (InvocationConfig) null);
    }

    /**
     * Gets the properties of an item.
     *
     * @param libraryItemId identifier of the item.
     * @param invocationConfig the InvocationConfig for the request.
     * @return information about the item.
     * @throws com.vmware.vapi.std.errors.NotFound
     */
    @Override
    public ItemModel get(String libraryItemId,
                         InvocationConfig invocationConfig) {
        // Holds the item description. It is assigned only if invokeMethod returns normally.
        ItemModel result = null;
        // Builds the get request from a single library_item_id field on __getInput.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__getInput, converter);
        strBuilder.addStructField("library_item_id", libraryItemId);
        // The reply converted through __getOutput is cast to ItemModel, and ClassCastException
        // would follow if that definition produced another type. NotFound is the only error type
        // declared for get.
        result = (ItemModel) invokeMethod(new MethodIdentifier(ifaceId, "get"), strBuilder,
                  ItemDefinitions.__getInput,
                  ItemDefinitions.__getOutput,
                  Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // NotFound is the only entry. Any other error the
                                                   // service reports is not in the list this stub
                                                   // provides.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                               }
                                           }
                                       ), invocationConfig);
        // Returns the ItemModel that invokeMethod produced, without copying or checking it here.
        return result;
    }

    /**
     * Gets the properties of an item.
     *
     * @param libraryItemId identifier of the item.
     * @param asyncCallback callback notified with the outcome of the invocation;
     * its result is of type {@link ItemModel}.
     */
    @Override
    public void get(String libraryItemId,
                    AsyncCallback<ItemModel> asyncCallback) {
        get(libraryItemId, asyncCallback, (InvocationConfig) null);
    }

    /**
     * Gets the properties of an item.
     *
     * @param libraryItemId identifier of the item.
     * @param asyncCallback callback notified with the outcome of the invocation;
     * its result is of type {@link ItemModel}.
     * @param invocationConfig the InvocationConfig for the request.
     */
    @Override
    public void get(String libraryItemId,
                    AsyncCallback<ItemModel> asyncCallback,
                    InvocationConfig invocationConfig) {

        // Same single-field packing as the synchronous get.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__getInput, converter);
        strBuilder.addStructField("library_item_id", libraryItemId);
        // Void method: the ItemModel arrives only through asyncCallback. The one error type
        // matches the synchronous get.
        invokeMethodAsync(new MethodIdentifier(ifaceId, "get"), strBuilder,
                          ItemDefinitions.__getInput,
                          ItemDefinitions.__getOutput,
                          Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // Mirrors the synchronous get's only error type.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                               }
                                           }
                                       ), invocationConfig, asyncCallback);
    }

    /**
     * Returns the identifiers of the items in a library.
     *
     * @param libraryId identifier of the library whose contents are listed.
     * @return list of item identifiers.
     * @throws com.vmware.vapi.std.errors.NotFound
     */
    @Override
    public List<String> list(String libraryId) {
        // The cast is required. list has both list(String, InvocationConfig) and list(String,
        // AsyncCallback<List<String>>), so a bare null would not compile.
        return list(libraryId, (InvocationConfig) null);
    }

    /**
     * Returns the identifiers of the items in a library.
     *
     * @param libraryId identifier of the library whose contents are listed.
     * @param invocationConfig the InvocationConfig for the request.
     * @return list of item identifiers.
     * @throws com.vmware.vapi.std.errors.NotFound
     */
    @Override
    public List<String> list(String libraryId,
                             InvocationConfig invocationConfig) {
        // Declared as List<String>, but filled below through a raw List cast.
        List<String> result = null;
        // Builds the request with a single library_id field. This is a library identifier, not an
        // item identifier.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__listInput, converter);
        strBuilder.addStructField("library_id", libraryId);
        // The cast to raw List is unchecked, so the element type is not verified here. If
        // __listOutput produced non-String elements, the failure would surface only when a caller
        // reads an element as String. NotFound is the only declared error type.
        result = (List) invokeMethod(new MethodIdentifier(ifaceId, "list"), strBuilder,
                  ItemDefinitions.__listInput,
                  ItemDefinitions.__listOutput,
                  Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // NotFound, the only error type declared for list,
                                                   // in both the sync and async forms.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                               }
                                           }
                                       ), invocationConfig);
        // Returns the list exactly as invokeMethod produced it, not a copy made here.
        return result;
    }

    /**
     * Returns the identifiers of the items in a library.
     *
     * @param libraryId identifier of the library whose contents are listed.
     * @param asyncCallback callback notified with the outcome of the invocation;
     * its result is of type {@code List<String>}.
     */
    @Override
    public void list(String libraryId,
                     AsyncCallback<List<String>> asyncCallback) {
        // Only one three-argument list exists, so the cast only labels the null argument.
        list(libraryId, asyncCallback, (InvocationConfig) null);
    }

    /**
     * Returns the identifiers of the items in a library.
     *
     * @param libraryId identifier of the library whose contents are listed.
     * @param asyncCallback callback notified with the outcome of the invocation;
     * its result is of type {@code List<String>}.
     * @param invocationConfig the InvocationConfig for the request.
     */
    @Override
    public void list(String libraryId,
                     AsyncCallback<List<String>> asyncCallback,
                     InvocationConfig invocationConfig) {

        // Same single-field packing as the synchronous list, keyed by library_id.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__listInput, converter);
        strBuilder.addStructField("library_id", libraryId);
        // Void method: the identifier list arrives only through asyncCallback, typed List<String>
        // but unchecked in the same way. The error list matches the synchronous form.
        invokeMethodAsync(new MethodIdentifier(ifaceId, "list"), strBuilder,
                          ItemDefinitions.__listInput,
                          ItemDefinitions.__listOutput,
                          Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // The same single NotFound entry as the synchronous
                                                   // list.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                               }
                                           }
                                       ), invocationConfig, asyncCallback);
    }

    /**
     * Finds the items that match the given specification.
     *
     * @param spec the find specification.
     * @return identifiers of the matching items.
     * @throws com.vmware.vapi.std.errors.InvalidArgument
     */
    @Override
    public List<String> find(com.vmware.content.library.ItemTypes.FindSpec spec) {
        // The cast is required. find(FindSpec, InvocationConfig) and find(FindSpec,
        // AsyncCallback<List<String>>) both accept null as the second argument.
        return find(spec, (InvocationConfig) null);
    }

    /**
     * Finds the items that match the given specification.
     *
     * @param spec the find specification.
     * @param invocationConfig the InvocationConfig for the request.
     * @return identifiers of the matching items.
     * @throws com.vmware.vapi.std.errors.InvalidArgument
     */
    @Override
    public List<String> find(com.vmware.content.library.ItemTypes.FindSpec spec,
                             InvocationConfig invocationConfig) {
        // Declared as List<String> and filled through a raw List cast, so its elements are not
        // checked at this point.
        List<String> result = null;
        // Builds the request from __findInput. The whole FindSpec goes in as one field.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__findInput, converter);
        // The spec is passed as a single struct field named spec. Its inner fields are converted
        // by the builder, not unpacked here.
        strBuilder.addStructField("spec", spec);
        // InvalidArgument is the only error type declared for find. Unlike the other operations
        // that take identifiers, find declares no NotFound.
        result = (List) invokeMethod(new MethodIdentifier(ifaceId, "find"), strBuilder,
                  ItemDefinitions.__findInput,
                  ItemDefinitions.__findOutput,
                  Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // InvalidArgument is the only error type find
                                                   // declares, in both forms.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                               }
                                           }
                                       ), invocationConfig);
        // Returns the matching identifiers as invokeMethod produced them.
        return result;
    }

    /**
     * Finds the items that match the given specification.
     *
     * @param spec the find specification.
     * @param asyncCallback callback notified with the outcome of the invocation;
     * its result is of type {@code List<String>}.
     */
    @Override
    public void find(com.vmware.content.library.ItemTypes.FindSpec spec,
                     AsyncCallback<List<String>> asyncCallback) {
        // Only one three-argument find exists, so the cast only marks the null as a missing
        // InvocationConfig.
        find(spec, asyncCallback, (InvocationConfig) null);
    }

    /**
     * Finds the items that match the given specification.
     *
     * @param spec the find specification.
     * @param asyncCallback callback notified with the outcome of the invocation;
     * its result is of type {@code List<String>}.
     * @param invocationConfig the InvocationConfig for the request.
     */
    @Override
    public void find(com.vmware.content.library.ItemTypes.FindSpec spec,
                     AsyncCallback<List<String>> asyncCallback,
                     InvocationConfig invocationConfig) {

        // Same one-field packing of the FindSpec as the synchronous find.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__findInput, converter);
        strBuilder.addStructField("spec", spec);
        // Void method: the matching identifiers reach the caller only through asyncCallback. The
        // single InvalidArgument entry mirrors the synchronous form.
        invokeMethodAsync(new MethodIdentifier(ifaceId, "find"), strBuilder,
                          ItemDefinitions.__findInput,
                          ItemDefinitions.__findOutput,
                          Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // Must stay identical to the synchronous find's
                                                   // single error type.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                               }
                                           }
                                       ), invocationConfig, asyncCallback);
    }

    /**
     * Updates the properties of an item.
     *
     * @param libraryItemId identifier of the item to update.
     * @param updateSpec updated specification of the item.
     * @throws com.vmware.vapi.std.errors.NotFound
     * @throws com.vmware.vapi.std.errors.InvalidElementType
     * @throws com.vmware.vapi.std.errors.InvalidArgument
     * @throws com.vmware.vapi.std.errors.NotAllowedInCurrentState
     */
    @Override
    public void update(String libraryItemId,
                       ItemModel updateSpec) {
        // The cast is required. update(String, ItemModel, InvocationConfig) and update(String,
        // ItemModel, AsyncCallback<Void>) both accept a null third argument.
        update(libraryItemId, updateSpec, (InvocationConfig) null);
    }

    /**
     * Updates the properties of an item.
     *
     * @param libraryItemId identifier of the item to update.
     * @param updateSpec updated specification of the item.
     * @param invocationConfig the InvocationConfig for the request.
     * @throws com.vmware.vapi.std.errors.NotFound
     * @throws com.vmware.vapi.std.errors.InvalidElementType
     * @throws com.vmware.vapi.std.errors.InvalidArgument
     * @throws com.vmware.vapi.std.errors.NotAllowedInCurrentState
     */
    @Override
    public void update(String libraryItemId,
                       ItemModel updateSpec,
                       InvocationConfig invocationConfig) {
        // Builds the update request from __updateInput with two fields: the target item and the
        // new specification.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__updateInput, converter);
        strBuilder.addStructField("library_item_id", libraryItemId);
        // The update spec is packed as one struct field. Which of its properties take effect is
        // decided by the service, not by this stub.
        strBuilder.addStructField("update_spec", updateSpec);
        // The return value is discarded because update has no result. Four error types are
        // declared, with InvalidElementType before InvalidArgument, the reverse of copy and
        // create.
        invokeMethod(new MethodIdentifier(ifaceId, "update"), strBuilder,
                  ItemDefinitions.__updateInput,
                  ItemDefinitions.__updateOutput,
                  Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // NotFound leads update's error list, as it does for
                                                   // copy and create.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidElementType;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // InvalidArgument comes third here, after
                                                   // InvalidElementType. The async update keeps this
                                                   // same order.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // NotAllowedInCurrentState is the last of update's
                                                   // four error types.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notAllowedInCurrentState;
                                               }
                                           }
                                       ), invocationConfig);
    }

    /**
     * Updates the properties of an item.
     *
     * @param libraryItemId identifier of the item to update.
     * @param updateSpec updated specification of the item.
     * @param asyncCallback callback notified with the outcome of the invocation.
     */
    @Override
    public void update(String libraryItemId,
                       ItemModel updateSpec,
                       AsyncCallback<Void> asyncCallback) {
        // Only one four-argument update takes a callback, so the cast only labels the null. It
        // does not choose between overloads.
        update(libraryItemId, updateSpec, asyncCallback, (InvocationConfig) null);
    }

    /**
     * Updates the properties of an item.
     *
     * @param libraryItemId identifier of the item to update.
     * @param updateSpec updated specification of the item.
     * @param asyncCallback callback notified with the outcome of the invocation.
     * @param invocationConfig the InvocationConfig for the request.
     */
    @Override
    public void update(String libraryItemId,
                       ItemModel updateSpec,
                       AsyncCallback<Void> asyncCallback,
                       InvocationConfig invocationConfig) {

        // Same two-field packing as the synchronous update. Both share __updateInput and must keep
        // the field names library_item_id and update_spec.
        StructValueBuilder strBuilder = new StructValueBuilder(ItemDefinitions.__updateInput, converter);
        strBuilder.addStructField("library_item_id", libraryItemId);
        strBuilder.addStructField("update_spec", updateSpec);
        // The callback is AsyncCallback<Void>, so a successful update carries no value. The four
        // error types match the synchronous update in the same order.
        invokeMethodAsync(new MethodIdentifier(ifaceId, "update"), strBuilder,
                          ItemDefinitions.__updateInput,
                          ItemDefinitions.__updateOutput,
                          Arrays.<Type>asList(
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // A separate TypeReference list from the synchronous
                                                   // update's. A change to update's error set has to be
                                                   // made in both places.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidElementType;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                               }
                                           },
                                           new TypeReference<StructType>() {
                                               @Override
                                               public StructType resolve() {
                                                   // Ends the async update's error list, matching the
                                                   // synchronous update's last entry.
                                                   return com.vmware.vapi.std.errors.StructDefinitions.notAllowedInCurrentState;
                                               }
                                           }
                                       ), invocationConfig, asyncCallback);
    }
}
