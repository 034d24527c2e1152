/*
 * Wraps one annotated field of a configuration item class. The constructor classifies the field
 * into a PropertyKind from its Java type and records the referenced item type for fields that hold
 * items. get and set read and write the field by reflection. set, applyDefault and getDefaultValue
 * all pass values through convert, which turns annotation strings into the field's kind.
 * Descriptor creates one per field and calls applyDefault on every new instance.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.google.common.base.Defaults;
import com.google.common.base.Splitter;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * One property of a type: a field of the item class that carries @Property.
 */
public class PropertyDescriptor {
    private final Descriptor descriptor;
    private final Field field;
    private final Property property;
    private final PropertyKind kind;
    private final Type referencedType;

    PropertyDescriptor(Descriptor descriptor, Field field) {
        this.descriptor = descriptor;
        this.field = field;
        this.property = field.getAnnotation(Property.class);
        // Made accessible once here so that get and set can reach private fields.
        field.setAccessible(true);
        Class<?> fieldType = field.getType();
        Class<?> elementType = fieldType;
        if (Collection.class.isAssignableFrom(fieldType)) {
            // The element type is the first type argument, for example String for Set<String>; for
            // a Map that is the key type.
            elementType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        }
        boolean ofCis = ConfigurationItem.class.isAssignableFrom(elementType);
        this.referencedType = ofCis ? Type.valueOf(elementType) : null;
        if (fieldType == boolean.class || fieldType == Boolean.class) {
            kind = PropertyKind.BOOLEAN;
        } else if (fieldType == int.class || fieldType == Integer.class) {
            kind = PropertyKind.INTEGER;
        } else if (fieldType == String.class) {
            kind = PropertyKind.STRING;
        } else if (fieldType.isEnum()) {
            kind = PropertyKind.ENUM;
        } else if (Date.class.isAssignableFrom(fieldType)) {
            kind = PropertyKind.DATE;
        } else if (Set.class.isAssignableFrom(fieldType)) {
            kind = ofCis ? PropertyKind.SET_OF_CI : PropertyKind.SET_OF_STRING;
        } else if (List.class.isAssignableFrom(fieldType)) {
            kind = ofCis ? PropertyKind.LIST_OF_CI : PropertyKind.LIST_OF_STRING;
        } else if (Map.class.isAssignableFrom(fieldType)) {
            kind = PropertyKind.MAP_STRING_STRING;
        } else if (ofCis) {
            kind = PropertyKind.CI;
        } else {
            // Field types outside the kinds above, such as long or double, stop the descriptor
            // from being built.
            throw new IllegalArgumentException("Unsupported type " + fieldType.getName() + " of property " + getFqn());
        }
    }

    public String getName() {
        return field.getName();
    }

    public String getFqn() {
        return descriptor.getType() + "." + getName();
    }

    public String getLabel() {
        // An empty label falls back to the field name.
        return property.label().isEmpty() ? getName() : property.label();
    }

    public String getDescription() {
        return property.description();
    }

    public String getCategory() {
        return property.category();
    }

    public PropertyKind getKind() {
        return kind;
    }

    public Type getReferencedType() {
        return referencedType;
    }

    public List<String> getEnumValues() {
        List<String> values = new ArrayList<String>();
        // Constant names are listed in declaration order; only ENUM properties have constants to
        // list.
        for (Object constant : field.getType().getEnumConstants()) {
            values.add(((Enum<?>) constant).name());
        }
        return values;
    }

    public boolean isRequired() {
        return property.required();
    }

    public boolean isHidden() {
        return property.hidden();
    }

    public boolean isAsContainment() {
        return property.asContainment();
    }

    public boolean isTransient() {
        return property.isTransient();
    }

    public boolean isPassword() {
        return property.password();
    }

    public Property.Size getSize() {
        return property.size();
    }

    public boolean isInspectionProperty() {
        // These three answer fixed values here: no property is an inspection property or has
        // aliases.
        return false;
    }

    public boolean isRequiredForInspection() {
        return false;
    }

    public Iterable<String> getAliases() {
        return Collections.emptyList();
    }

    /**
     * The value a new item of this descriptor's type holds: what its class sets, else the
     * annotation's default. A type that cannot be instantiated has only the annotation's default.
     */
    public Object getDefaultValue() {
        // A virtual type is never instantiated; its default string is converted directly, and an
        // empty one gives the field type's zero value, which is null for object fields.
        if (descriptor.isVirtual()) {
            return convert(property.defaultValue().isEmpty() ? null : property.defaultValue());
        }
        // Otherwise a throwaway item is built, which has annotation defaults applied, so the
        // result is the constructor's value or the annotation's.
        return get(descriptor.newInstance(null));
    }

    public Object get(ConfigurationItem item) {
        try {
            return field.get(item);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Strings are converted to the kind of the property, collections and maps to the collection
     * type of the field.
     */
    public void set(ConfigurationItem item, Object value) {
        try {
            field.set(item, convert(value));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void applyDefault(ConfigurationItem item) {
        Object current = get(item);
        // For a primitive field, unset means its Java zero value: a boolean default "true"
        // overrides a constructor that sets false, because false cannot be told apart from unset.
        boolean unset = current == null || current.equals(Defaults.defaultValue(field.getType()));
        // An empty annotation default leaves the field as the constructor set it.
        if (unset && !property.defaultValue().isEmpty()) {
            set(item, property.defaultValue());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Object value) {
        Class<?> fieldType = field.getType();
        if (value == null) {
            // Null becomes 0 or false for primitive fields, because field.set rejects null there;
            // object fields get null.
            return Defaults.defaultValue(fieldType);
        }
        if (value instanceof String) {
            String s = (String) value;
            switch (kind) {
            case BOOLEAN:
                // Case-insensitive, and gives false for any string other than "true".
                return Boolean.valueOf(s);
            case INTEGER:
                // An empty string gives 0 for int and null for Integer; a non-number throws
                // NumberFormatException.
                return s.isEmpty() ? Defaults.defaultValue(fieldType) : Integer.valueOf(s);
            case ENUM:
                // The string must match a constant name exactly, or IllegalArgumentException is
                // thrown.
                return Enum.valueOf((Class<Enum>) fieldType, s);
            case DATE:
                // An ISO 8601 date and time, as "2026-12-18T10:00:00Z".
                return s.isEmpty() ? Defaults.defaultValue(fieldType) : new DateTime(s).toDate();
            case SET_OF_STRING:
                // Splits on commas, trims and drops blanks: "a, b,,a" gives [a, b] as a set with
                // duplicates merged, or [a, b, a] as a list.
                return new LinkedHashSet<String>(Splitter.on(',').trimResults().omitEmptyStrings().splitToList(s));
            case LIST_OF_STRING:
                return new ArrayList<String>(Splitter.on(',').trimResults().omitEmptyStrings().splitToList(s));
            case MAP_STRING_STRING:
                // Entries are split on commas and each key from its value on ':', as in
                // "k1:v1,k2:v2"; an entry without ':' or a repeated key makes Splitter throw
                // IllegalArgumentException.
                return new LinkedHashMap<String, String>(Splitter.on(',').trimResults().omitEmptyStrings().withKeyValueSeparator(':').split(s));
            default:
                // Other kinds, STRING among them, keep the string unchanged.
                return s;
            }
        }
        // A value already of the field's type is stored as given, including the same collection
        // instance.
        if (fieldType.isInstance(value)) {
            return value;
        }
        if (value instanceof Collection) {
            // A collection of another type is copied: a List passed for a Set field loses its
            // duplicates but keeps first-seen order.
            return Set.class.isAssignableFrom(fieldType) ? new LinkedHashSet((Collection) value) : new ArrayList((Collection) value);
        }
        // Anything else passes through, and field.set decides whether it fits, unboxing an Integer
        // for an int field, for example.
        return value;
    }

    @Override
    public String toString() {
        return getFqn();
    }
}
