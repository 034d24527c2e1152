/*
 * Names a configuration item type as a prefix and a simple name, built from a dotted string, from
 * the two parts, or from a class whose package carries @Prefix. Descriptor lookups and type tests
 * go through DescriptorRegistry, and equality and hashing use both parts.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.Prefix;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * The name of a configuration item type, "prefix.Name". A type exists when a descriptor is
 * registered for it.
 */
public final class Type {
    private final String prefix;
    private final String name;

    private Type(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    public static Type valueOf(String typeName) {
        // The split is at the first dot, so "overthere.LocalHost" gives "overthere" and
        // "LocalHost", and "a.b.C" gives "a" and "b.C"; no dot, a leading dot or a trailing dot
        // fails the check.
        int dot = typeName.indexOf('.');
        checkArgument(dot > 0 && dot < typeName.length() - 1, "Type name [%s] is not of the form prefix.Name", typeName);
        return new Type(typeName.substring(0, dot), typeName.substring(dot + 1));
    }

    public static Type valueOf(String prefix, String name) {
        return new Type(prefix, name);
    }

    /**
     * The prefix comes from the @Prefix of the class's package.
     */
    public static Type valueOf(Class<?> clazz) {
        Package pkg = clazz.getPackage();
        // A class can have no Package object; that case fails the check below instead of throwing
        // a NullPointerException.
        Prefix prefix = pkg == null ? null : pkg.getAnnotation(Prefix.class);
        checkArgument(prefix != null, "Package of %s has no @Prefix", clazz.getName());
        return new Type(prefix.value(), clazz.getSimpleName());
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    public boolean exists() {
        return DescriptorRegistry.exists(this);
    }

    public boolean isSubTypeOf(Type superType) {
        // A type with no registered descriptor is a subtype of nothing; exists() runs first, so
        // getDescriptor() is never called for such a type.
        return exists() && getDescriptor().getSuperTypes().contains(superType);
    }

    public boolean instanceOf(Type other) {
        // An equal type counts even when no descriptor is registered for it.
        return equals(other) || isSubTypeOf(other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && prefix.equals(((Type) o).prefix) && name.equals(((Type) o).name);
    }

    @Override
    public int hashCode() {
        return 31 * prefix.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return prefix + "." + name;
    }
}
