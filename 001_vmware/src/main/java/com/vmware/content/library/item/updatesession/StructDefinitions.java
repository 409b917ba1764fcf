/*
 * Builds the vAPI type descriptors for four record types in this package and exposes each as a
 * static field, which the binding classes read through their type lookups such as _getClassType.
 * Each init method fills an insertion-ordered map from wire field name to field type and a map of
 * naming details, then wraps them in a StructType with the binding class and any validators.
 * Fields that point at other records go through a TypeReference, so the target field is read only
 * when the reference is resolved. The preview record also gets a union validator that ties its two
 * optional fields to the value of its state field.
 */
package com.vmware.content.library.item.updatesession;

import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.internal.data.ConstraintValidator;
import com.vmware.vapi.internal.data.UnionValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Definitions of all the structure types used in this package.
 */
public class StructDefinitions {
    /**
     * These fields are initialized in declaration order when the class loads. An init method that
     * reads a later field directly would see null, which is why cross-record fields below go
     * through a TypeReference.
     */
    public final static StructType certificateInfo = certificateInfoInit();
    public final static StructType previewInfo = previewInfoInit();
    public final static StructType previewWarningInfo = previewWarningInfoInit();
    public final static StructType warningBehavior = warningBehaviorInit();

    private static StructType certificateInfoInit() {
        // LinkedHashMap keeps fields in the order they are put, so the descriptor lists issuer,
        // subject, self_signed, x509 in that order.
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        // Keyed by the wire name, so each key matches a key of the fields map.
        Map<String, StructType.FieldNameDetails> fieldNameDetails = new HashMap<String, StructType.FieldNameDetails>();

        // Initialize the field issuer
        fields.put("issuer", new com.vmware.vapi.bindings.type.StringType());
        StructType.FieldNameDetails fieldNameDetails1 = new StructType.FieldNameDetails("issuer",
                "issuer", "getIssuer", "setIssuer");
        fieldNameDetails.put(fieldNameDetails1.getCanonicalName(), fieldNameDetails1);

        // Initialize the field subject
        fields.put("subject", new com.vmware.vapi.bindings.type.StringType());
        StructType.FieldNameDetails fieldNameDetails2 = new StructType.FieldNameDetails("subject",
                "subject", "getSubject", "setSubject");
        fieldNameDetails.put(fieldNameDetails2.getCanonicalName(), fieldNameDetails2);

        // Initialize the field selfSigned
        fields.put("self_signed", new com.vmware.vapi.bindings.type.BooleanType());
        // Here the wire name self_signed and the Java name selfSigned differ, which is why both
        // are passed along with the accessor names.
        StructType.FieldNameDetails fieldNameDetails3 = new StructType.FieldNameDetails(
                "self_signed", "selfSigned", "getSelfSigned", "setSelfSigned");
        fieldNameDetails.put(fieldNameDetails3.getCanonicalName(), fieldNameDetails3);

        // Initialize the field x509
        fields.put("x509", new com.vmware.vapi.bindings.type.StringType());
        StructType.FieldNameDetails fieldNameDetails4 = new StructType.FieldNameDetails("x509",
                "x509", "getX509", "setX509");
        fieldNameDetails.put(fieldNameDetails4.getCanonicalName(), fieldNameDetails4);

        // A null validator list means this record carries no cross-field constraints beyond its
        // field types.
        List<ConstraintValidator> validators = null;

        // The type name string passed here is what the binding classes return as their canonical
        // type name.
        return new StructType(
                "com.vmware.content.library.item.updatesession.certificate_info", fields,
                CertificateInfo.class, validators, false, null, fieldNameDetails);
    }

    private static StructType previewInfoInit() {
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        Map<String, StructType.FieldNameDetails> fieldNameDetails = new HashMap<String, StructType.FieldNameDetails>();

        // Initialize the field state
        fields.put("state",
                new com.vmware.vapi.bindings.type.EnumType(
                        "com.vmware.content.library.item.updatesession.preview_info.state",
                        PreviewInfo.State.class));
        StructType.FieldNameDetails fieldNameDetails1 = new StructType.FieldNameDetails("state",
                "state", "getState", "setState");
        fieldNameDetails.put(fieldNameDetails1.getCanonicalName(), fieldNameDetails1);

        // Initialize the field certificateInfo
        fields.put("certificate_info",
                new OptionalType(new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                    // resolve() runs only when the type is used, and certificateInfo is assigned
                    // before previewInfo anyway, so this returns the built descriptor rather than
                    // null.
                    @Override
                    public StructType resolve() {
                        return StructDefinitions.certificateInfo;
                    }
                }));
        StructType.FieldNameDetails fieldNameDetails2 = new StructType.FieldNameDetails(
                "certificate_info", "certificateInfo", "getCertificateInfo", "setCertificateInfo");
        fieldNameDetails.put(fieldNameDetails2.getCanonicalName(), fieldNameDetails2);

        // Initialize the field warnings
        fields.put("warnings",
                new OptionalType(new ListType(
                        new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                            // previewWarningInfo is declared after previewInfo, so it is still
                            // null while this method runs. Reading it through resolve() defers the
                            // lookup until after class initialization has assigned it.
                            @Override
                            public StructType resolve() {
                                return StructDefinitions.previewWarningInfo;
                            }
                        })));
        StructType.FieldNameDetails fieldNameDetails3 = new StructType.FieldNameDetails("warnings",
                "warnings", "getWarnings", "setWarnings");
        fieldNameDetails.put(fieldNameDetails3.getCanonicalName(), fieldNameDetails3);

        // The fields certificate_info and warnings belong to the AVAILABLE state only
        List<ConstraintValidator> validators = new ArrayList<ConstraintValidator>(1);
        // Maps each state name to the fields that belong to that case. The "state" argument below
        // names the discriminator field whose value selects the entry.
        Map<String, List<UnionValidator.FieldData>> caseFields = new HashMap<String, List<UnionValidator.FieldData>>();
        caseFields.put("AVAILABLE", Arrays.asList(new UnionValidator.FieldData("certificate_info", true),
                new UnionValidator.FieldData("warnings", false)));
        // An empty list means neither certificate_info nor warnings belongs to this state. For
        // example, a value with state PREPARING that still carries certificate_info does not match
        // its case.
        caseFields.put("UNAVAILABLE", Arrays.<UnionValidator.FieldData>asList());
        caseFields.put("NOT_APPLICABLE", Arrays.<UnionValidator.FieldData>asList());
        caseFields.put("PREPARING", Arrays.<UnionValidator.FieldData>asList());
        // This is the only validator for the record, so the list was sized to 1.
        validators.add(new UnionValidator("state", caseFields));

        // Unlike the other records, this one passes a non-null validator list, so the union rule
        // takes part in validation of preview values.
        return new StructType(
                "com.vmware.content.library.item.updatesession.preview_info", fields,
                PreviewInfo.class, validators, false, null, fieldNameDetails);
    }

    /**
     * Describes a single warning: its kind, a localizable message, and whether it is ignored. The
     * preview record's warnings field refers to this type by reference.
     */
    private static StructType previewWarningInfoInit() {
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        Map<String, StructType.FieldNameDetails> fieldNameDetails = new HashMap<String, StructType.FieldNameDetails>();

        // Initialize the field type
        fields.put("type",
                new com.vmware.vapi.bindings.type.EnumType(
                        "com.vmware.content.library.item.updatesession.warning_type",
                        WarningType.class));
        StructType.FieldNameDetails fieldNameDetails1 = new StructType.FieldNameDetails("type",
                "type", "getType", "setType");
        fieldNameDetails.put(fieldNameDetails1.getCanonicalName(), fieldNameDetails1);

        // Initialize the field message
        fields.put("message",
                new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        // The message type is defined in another package's definitions class.
                        // Resolving it lazily means this class does not read that static field
                        // while it initializes.
                        return com.vmware.vapi.std.StructDefinitions.localizableMessage;
                    }
                });
        StructType.FieldNameDetails fieldNameDetails2 = new StructType.FieldNameDetails("message",
                "message", "getMessage", "setMessage");
        fieldNameDetails.put(fieldNameDetails2.getCanonicalName(), fieldNameDetails2);

        // Initialize the field ignored
        fields.put("ignored", new com.vmware.vapi.bindings.type.BooleanType());
        StructType.FieldNameDetails fieldNameDetails3 = new StructType.FieldNameDetails("ignored",
                "ignored", "getIgnored", "setIgnored");
        fieldNameDetails.put(fieldNameDetails3.getCanonicalName(), fieldNameDetails3);

        // No cross-field rules apply, so no validators are passed.
        List<ConstraintValidator> validators = null;

        return new StructType(
                "com.vmware.content.library.item.updatesession.preview_warning_info", fields,
                PreviewWarningInfo.class, validators, false, null, fieldNameDetails);
    }

    /**
     * Has the same type and ignored fields as previewWarningInfo but no message, and each field
     * keeps the same wire name and accessor names.
     */
    private static StructType warningBehaviorInit() {
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        Map<String, StructType.FieldNameDetails> fieldNameDetails = new HashMap<String, StructType.FieldNameDetails>();

        // Initialize the field type
        fields.put("type",
                new com.vmware.vapi.bindings.type.EnumType(
                        "com.vmware.content.library.item.updatesession.warning_type",
                        WarningType.class));
        // This reuses the warning_type enum name and the WarningType class from
        // previewWarningInfo, so both records accept the same set of warning kinds.
        StructType.FieldNameDetails fieldNameDetails1 = new StructType.FieldNameDetails("type",
                "type", "getType", "setType");
        fieldNameDetails.put(fieldNameDetails1.getCanonicalName(), fieldNameDetails1);

        // Initialize the field ignored
        fields.put("ignored", new com.vmware.vapi.bindings.type.BooleanType());
        StructType.FieldNameDetails fieldNameDetails2 = new StructType.FieldNameDetails("ignored",
                "ignored", "getIgnored", "setIgnored");
        fieldNameDetails.put(fieldNameDetails2.getCanonicalName(), fieldNameDetails2);

        List<ConstraintValidator> validators = null;

        // WarningBehavior returns this descriptor from both _getType and _getClassType, and builds
        // its empty StructValue from this descriptor's name.
        return new StructType(
                "com.vmware.content.library.item.updatesession.warning_behavior", fields,
                WarningBehavior.class, validators, false, null, fieldNameDetails);
    }

}
