/*
 * Defines the FindSpec search structure and the library resource type constant. FindSpec keeps its
 * two static fields, name and type, as plain Java fields, and keeps any extra dynamic fields in a
 * separate StructValue. _getDataValue merges the two by copying the dynamic struct and writing the
 * static fields into the copy. All type metadata comes from LibraryDefinitions.findSpec, which
 * drives conversion, validation and the check that forbids dynamic fields with static names. The
 * Builder only gathers the two values and passes them through the setters.
 */
package com.vmware.content;

import org.apache.commons.lang.Validate;

/**
 * LibrarySyncProvider extends this interface, which puts these nested types and the constant in
 * scope there.
 */
public interface LibraryTypes {

    /**
     * Search specification.
     *</p>
     */

    public final static class FindSpec implements java.io.Serializable, com.vmware.vapi.bindings.StaticStructure {
        /**
         * Serial version UID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Name of the library to be matched.
         *</p>
         */
        private java.lang.String name;

        /**
         * Type of library to be matched.
         *</p>
         */
        private com.vmware.content.LibraryModel.LibraryType type;

        /**
         * Backing field for dynamic structure fields.
         */
        protected final com.vmware.vapi.data.StructValue __dynamicStructureFields;

        /**
         * Builder class for constructing instances of
         * {@link com.vmware.content.LibraryTypes.FindSpec}
         *
         *</p>
         */
        public final static class Builder {
            /**
             * Builder state mirrors FindSpec's static fields; a value never set stays null and is
             * copied as null by build.
             */
            private java.lang.String name;
            private com.vmware.content.LibraryModel.LibraryType type;

            public Builder() {
            }

            /**
             * Returns this so that setters chain, as in new
             * Builder().setName(n).setType(t).build().
             */
            public Builder setName(java.lang.String name) {
                this.name = name;
                return this;
            }

            public Builder setType(com.vmware.content.LibraryModel.LibraryType type) {
                this.type = type;
                return this;
            }

            /**
             * Each call creates a fresh FindSpec with its own empty dynamic struct, so one builder
             * can be reused and the instances it builds share no state.
             */
            public com.vmware.content.LibraryTypes.FindSpec build() {
                com.vmware.content.LibraryTypes.FindSpec result = new com.vmware.content.LibraryTypes.FindSpec();
                // Values go through the public setters, so any logic added to setName or setType
                // also applies to built instances.
                result.setName(this.name);
                result.setType(this.type);
                return result;
            }
        }

        /**
         * Constructs an instance
         */
        public FindSpec() {
            // The empty StructValue carries findSpec's name, which _getCanonicalName later
            // reports.
            this(createEmptyStructValue());
        }

        /**
         * Constructs instance using existing backing datavalue.
         *
         * @param structValue StructValue having all the dynamic structure fields.
         */
        protected FindSpec(com.vmware.vapi.data.StructValue structValue) {
            // The given struct is stored by reference, not copied, so changes made to it elsewhere
            // are seen by this instance.
            Validate.notNull(structValue);
            this.__dynamicStructureFields = structValue;
        }

        /**
         * Returns the name of the library to be matched.
         *</p>
         *
         * @return name of the library to be matched.
         */
        public java.lang.String getName() {
            return name;
        }

        /**
         * Sets the name of the library to be matched.
         *</p>
         * @param name name of the library to be matched.
         */
        public void setName(java.lang.String name) {
            this.name = name;
        }

        /**
         * Returns the type of library to be matched.
         *</p>
         *
         * @return type of library to be matched.
         */
        public com.vmware.content.LibraryModel.LibraryType getType() {
            return type;
        }

        /**
         * Sets the type of library to be matched.
         *</p>
         * @param type type of library to be matched.
         */
        public void setType(com.vmware.content.LibraryModel.LibraryType type) {
            this.type = type;
        }
        /**
         * Every instance reports the same static definition, even one built by _newInstance from a
         * struct with a different name.
         */
        public com.vmware.vapi.bindings.type.StructType _getType() {
            return LibraryDefinitions.findSpec;
        }
        public com.vmware.vapi.data.StructValue _getDataValue() {
            // Working on a copy keeps name and type out of __dynamicStructureFields, so repeated
            // calls do not accumulate them in the backing struct.
            com.vmware.vapi.data.StructValue dataValue = __dynamicStructureFields.copy();
            _updateDataValue(dataValue);
            return dataValue;
        }
        /**
         * Runs after the copy, so the static values are the last written for name and type. Each
         * value is converted using that field's declared type from findSpec.
         */
        protected void _updateDataValue(com.vmware.vapi.data.StructValue dataValue) {
            dataValue.setField("name",
                com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(name, _getType().getField("name")));
            dataValue.setField("type",
                com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(type, _getType().getField("type")));
        }

        /**
         * Validates the merged value, so static and dynamic fields are checked together; any
         * failure comes from the StructType's validate.
         */
        public void _validate() {
            _getType().validate(_getDataValue());
        }

        @Override
        public boolean equals(java.lang.Object obj) {
            // equals and hashCode both delegate to BindingsUtil, so changing one without the other
            // risks breaking the equals/hashCode contract.
            return com.vmware.vapi.internal.bindings.BindingsUtil.areEqual(this, obj);
        }

        @Override
        public int hashCode() {
            return com.vmware.vapi.internal.bindings.BindingsUtil.computeHashCode(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public java.lang.String toString() {
            return com.vmware.vapi.internal.bindings.BindingsUtil.convertToString(this,
                __dynamicStructureFields);
        }

        /**
         * {@inheritDoc}
         */
        public boolean _hasTypeNameOf(java.lang.Class<? extends com.vmware.vapi.bindings.Structure> clazz) {
            return com.vmware.vapi.internal.bindings.BindingsUtil.hasTypeNameOf(__dynamicStructureFields, clazz);
        }

        /**
         * {@inheritDoc}
         */
        public <T extends com.vmware.vapi.bindings.Structure> T _convertTo(java.lang.Class<T> clazz) {
            return com.vmware.vapi.internal.bindings.BindingsUtil.convertTo(this, clazz);
        }

        /**
         * {@inheritDoc}
         */
        public void _setDynamicField(java.lang.String fieldName, com.vmware.vapi.data.DataValue fieldValue) {
            // Field names come from findSpec, so setting name or type here throws
            // BindingsException; those must go through setName and setType.
            if (_getType().getFieldNames().contains(fieldName)) {
                throw new com.vmware.vapi.client.exception.BindingsException("The structure contains static field with name " + fieldName);
            } else {
                __dynamicStructureFields.setField(fieldName, fieldValue);
            }
        }

        /**
         * {@inheritDoc}
         */
        public com.vmware.vapi.data.DataValue _getDynamicField(java.lang.String fieldName) {
            // Only dynamic entries are looked up. Asking for name on a default-constructed
            // instance throws, because the setters never put static fields into this struct.
            if (__dynamicStructureFields.getFieldNames().contains(fieldName)) {
                return __dynamicStructureFields.getField(fieldName);
            } else {
                throw new com.vmware.vapi.client.exception.BindingsException("The structure doesn't contain dynamic field with name " + fieldName);
            }
        }

        /**
         * {@inheritDoc}
         */
        public java.util.Set<java.lang.String> _getDynamicFieldNames() {
            // Returns the backing struct's own names, which exclude name and type unless a struct
            // passed to the protected constructor already held them.
            return __dynamicStructureFields.getFieldNames();
        }

        public static com.vmware.vapi.bindings.type.StructType _getClassType() {
            return LibraryDefinitions.findSpec;
        }
        /**
         * Read from the backing struct, so for an instance made by _newInstance it is that
         * struct's name, while _getCanonicalTypeName always reports findSpec's name.
         */
        public java.lang.String _getCanonicalName() {
            return __dynamicStructureFields.getName();
        }

        public static java.lang.String _getCanonicalTypeName() {
            return _getClassType().getName();
        }

        /**
         * Wraps sv without copying it and applies the same null check as the protected
         * constructor.
         */
        public static com.vmware.content.LibraryTypes.FindSpec _newInstance(com.vmware.vapi.data.StructValue sv) {
            return new com.vmware.content.LibraryTypes.FindSpec(sv);
        }

        /**
         * Starts with no fields; only the struct name is set.
         */
        private static com.vmware.vapi.data.StructValue createEmptyStructValue() {
            return new com.vmware.vapi.data.StructValue(LibraryDefinitions.findSpec.getName());
        }
    }

    /**
     * Resource type for content library.
     *</p>
     */
    public static final java.lang.String RESOURCE_TYPE  = "com.vmware.content.Library";
}
