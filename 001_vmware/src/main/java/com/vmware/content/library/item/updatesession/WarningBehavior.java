package com.vmware.content.library.item.updatesession;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.BindingsUtil;

import java.io.Serializable;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Preview warnings are defects found in content while previewing it for publication. A
 * {@term consumer} of a {@term preview} publish could encounter issues such as this including
 * {@term consumer} service is not available, time interval between updates of changed content is
 * not consistent, etc. This structure describes the current policy applied to deal with one such
 * {@term warning} for an {@term item} in the {@term consumer} {@term library}.
 */
public final class WarningBehavior implements Serializable, StaticStructure {
    private static final long serialVersionUID = 1L;

    private WarningType type;
    private boolean ignored;

    /**
     * Holds every field that is not static, plus the struct name. The static fields type and
     * ignored live in separate Java fields and are only merged in by _getDataValue.
     */
    protected final StructValue __dynamicStructureFields;

    /**
     * Default constructor; starts with an empty underlying data value.
     * 
     * @see WarningBehavior#WarningBehavior(StructValue)
     */
    public WarningBehavior() {
        // The empty value still carries the canonical name, which _getCanonicalName and
        // _hasTypeNameOf read back.
        this(createEmptyStructValue());
    }

    /**
     * Constructor to be called from the generated binding code only. It performs no defaulting of
     * properties.
     * 
     * @param data underlying data value; must not be {@code null}
     */
    protected WarningBehavior(StructValue data) {
        // A null data value is rejected at once. Every dynamic-field method dereferences it later.
        Validate.notNull(data);
        this.__dynamicStructureFields = data;
    }

    /**
     * Get the field {@code WarningBehavior.type}.
     * 
     * @return {@code WarningType}
     * 
     * @see #setType(WarningType)
     */
    public WarningType getType() {
        return this.type;
    }

    /**
     * Set the field {@code WarningBehavior.type}.
     * 
     * @param type {@code WarningType}; must not be {@code null}
     * 
     * @see #getType()
     */
    public void setType(WarningType type) {
        // Null is not checked here. A null type is only caught when _validate runs against the
        // struct definition.
        this.type = type;
    }

    /**
     * Get the field {@code WarningBehavior.ignored}.
     * 
     * @return {@code boolean}
     * 
     * @see #setIgnored(boolean)
     */
    public boolean getIgnored() {
        return this.ignored;
    }

    /**
     * Set the field {@code WarningBehavior.ignored}.
     * 
     * @param ignored {@code boolean}
     * 
     * @see #getIgnored()
     */
    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    /**
     * Get the type of this structure.
     */
    @Override
    public StructType _getType() {
        return StructDefinitions.warningBehavior;
    }

    /**
     * Get the data representation of this {@link WarningBehavior} structure.
     * 
     * @return data representation of this structure; will not be {@code null}
     */
    @Override
    public StructValue _getDataValue() {
        // The data value is a copy, so writing the static fields into it never changes the stored
        // dynamic fields. Callers can change the result without affecting this instance.
        StructValue dataValue = this.__dynamicStructureFields.copy();
        _updateDataValue(dataValue);
        return dataValue;
    }

    /**
     * Write the static fields of this structure into the given data value.
     * 
     * @param dataValue given structure
     */
    protected void _updateDataValue(StructValue dataValue) {
        dataValue.setField("type",
                BindingsUtil.toDataValue(this.type, _getType().getField("type")));
        dataValue.setField("ignored",
                BindingsUtil.toDataValue(this.ignored, _getType().getField("ignored")));
    }

    /**
     * Validate this structure instance.
     */
    @Override
    public void _validate() {
        // Validation works on the merged data value, so static and dynamic fields are checked
        // together.
        _getType().validate(_getDataValue());
    }

    /**
     * @see StaticStructure#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        return BindingsUtil.areEqual(this, o);
    }

    /**
     * @see StaticStructure#hashCode()
     */
    @Override
    public int hashCode() {
        return BindingsUtil.computeHashCode(this);
    }

    @Override
    public String toString() {
        // This passes only the dynamic-field holder along with this object. How the two are
        // combined is up to BindingsUtil.
        return BindingsUtil.convertToString(this, this.__dynamicStructureFields);
    }

    /**
     * @see StaticStructure#_hasTypeNameOf(java.lang.Class)
     */
    @Override
    public boolean _hasTypeNameOf(Class<? extends Structure> clz) {
        return BindingsUtil.hasTypeNameOf(this.__dynamicStructureFields, clz);
    }

    /**
     * @see StaticStructure#_convertTo(java.lang.Class)
     */
    @Override
    public <T extends Structure> T _convertTo(Class<T> clz) {
        return BindingsUtil.convertTo(this, clz);
    }

    /**
     * @see StaticStructure#_setDynamicField(java.lang.String, DataValue)
     */
    @Override
    public void _setDynamicField(String name, DataValue dataValue) {
        // Names of static fields are reserved. Setting "type" or "ignored" as a dynamic field
        // throws instead of shadowing the Java field.
        if (this._getType().getFieldNames().contains(name)) {
            throw new BindingsException(
                    "The structure contains static field with name " + name);
        }
        this.__dynamicStructureFields.setField(name, dataValue);
    }

    /**
     * @see StaticStructure#_getDynamicField(java.lang.String)
     */
    @Override
    public DataValue _getDynamicField(String name) {
        // Only the dynamic holder is searched, so asking for "type" throws unless it was set
        // dynamically.
        if (!this.__dynamicStructureFields.getFieldNames().contains(name)) {
            throw new BindingsException(
                    "The structure doesn't contain dynamic field with name " + name);
        }
        return this.__dynamicStructureFields.getField(name);
    }

    /**
     * @see StaticStructure#_getDynamicFieldNames()
     */
    @Override
    public Set<String> _getDynamicFieldNames() {
        return this.__dynamicStructureFields.getFieldNames();
    }

    /**
     * Get the type of this class.
     */
    public static StructType _getClassType() {
        return StructDefinitions.warningBehavior;
    }

    /**
     * Get the canonical name of the underlying data value of this instance.
     */
    @Override
    public String _getCanonicalName() {
        return this.__dynamicStructureFields.getName();
    }

    /**
     * Get the type name associated with this class.
     */
    public static String _getCanonicalTypeName() {
        return _getClassType().getName();
    }

    /**
     * Instantiate an instance of this class with the given data value.
     */
    public static WarningBehavior _newInstance(StructValue data) {
        // Unlike the public constructor, this keeps the given data value as it is. Static fields
        // start at null and false until they are set.
        return new WarningBehavior(data);
    }

    /**
     * Create an empty {@link StructValue} instance corresponding to this class.
     */
    private static StructValue createEmptyStructValue() {
        return new StructValue(StructDefinitions.warningBehavior.getName());
    }

    /* Builder class methods */
    /**
     * Builder to create an instance of {@link WarningBehavior}.
     */
    public final static class Builder {
        private WarningType type;
        private boolean ignored;

        /**
         * @param type policy to apply on a specific {@term warning} for an {@term item} in the
         *        {@term consumer} {@term library}; must not be {@code null}.
         * @param ignored if {@code true}, any {@term warning} during {@term synchronization} will
         *        be ignored else it will be treated as a {@term synchronization} failure;
         *        {@term synchronization failures} render {@term consumer} content as incomplete and
         *        thereby unavailable.
         */
        public Builder(WarningType type, boolean ignored) {
            this.type = type;
            this.ignored = ignored;
        }

        /**
         * Build the instance of {@link WarningBehavior}
         */
        public WarningBehavior build() {
            // The public constructor is used, so the built instance starts with an empty
            // dynamic-field holder.
            WarningBehavior result = new WarningBehavior();
            result.setType(this.type);
            result.setIgnored(this.ignored);
            return result;
        }
    }

}
