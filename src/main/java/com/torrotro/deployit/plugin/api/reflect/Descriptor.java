/*
 * Builds the reflective description of one configuration item class, all in its constructor. It
 * walks the class chain from the class up to Object, recording ancestors that carry @Metadata as
 * super classes. Through addInterfaces it also records every interface whose package carries
 * @Prefix as a further super type. It then collects the @Property fields from Object down to the
 * class as PropertyDescriptors keyed by field name. newInstance uses those descriptors to apply
 * defaults to a new item, and DescriptorRegistry.getSubtypes reads getSuperTypes.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Prefix;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A configuration item type: its class, its @Metadata, its supertypes and its properties.
 */
public class Descriptor {
    private final Class<? extends ConfigurationItem> clazz;
    private final Metadata metadata;
    private final Type type;
    private final List<Type> superClasses = new ArrayList<Type>();
    private final Set<Type> superTypes = new LinkedHashSet<Type>();
    /**
     * Keyed by field name, in order from Object's fields down to the class's own.
     */
    private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<String, PropertyDescriptor>();

    public Descriptor(Class<? extends ConfigurationItem> clazz) {
        this.clazz = clazz;
        // The class itself must carry @Metadata, because isVirtual, isVersioned, getRoot and
        // getDescription all read it.
        this.metadata = clazz.getAnnotation(Metadata.class);
        this.type = Type.valueOf(clazz);
        LinkedList<Class<?>> hierarchy = new LinkedList<Class<?>>();
        // c climbs from the class to Object; addFirst reverses that order, so hierarchy starts at
        // Object and ends at the class.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            hierarchy.addFirst(c);
            // The class itself is skipped, and ancestors without @Metadata are left out: for C
            // extends B extends A with @Metadata on A and B, superClasses is [B, A].
            if (c != clazz && c.isAnnotationPresent(Metadata.class)) {
                superClasses.add(Type.valueOf(c));
            }
            // Interfaces are gathered at every level of the chain, so those declared on ancestors
            // count too.
            addInterfaces(c);
        }
        // Interfaces were added during the walk, so they come first in the set's order; a Type met
        // twice is kept once.
        superTypes.addAll(superClasses);
        // Walking down from Object puts an ancestor's properties first, and a subclass field with
        // the same name replaces the ancestor's descriptor but keeps its position.
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Property.class)) {
                    properties.put(field.getName(), new PropertyDescriptor(this, field));
                }
            }
        }
    }

    private void addInterfaces(Class<?> c) {
        for (Class<?> i : c.getInterfaces()) {
            // Interfaces with no Package are skipped, and the others count only if their package
            // carries @Prefix.
            if (i.getPackage() != null && i.getPackage().isAnnotationPresent(Prefix.class)) {
                superTypes.add(Type.valueOf(i));
            }
            // Recurses into super-interfaces whether or not this interface qualified.
            addInterfaces(i);
        }
    }

    public Type getType() {
        return type;
    }

    /** The @Metadata classes this type extends, nearest first. */
    public List<Type> getSuperClasses() {
        return superClasses;
    }

    /** The super classes and the interfaces with a type prefix. */
    Set<Type> getSuperTypes() {
        return superTypes;
    }

    public boolean isVirtual() {
        // An abstract class counts as virtual even when its metadata does not say so;
        // PropertyDescriptor.getDefaultValue relies on this to avoid instantiating it.
        return metadata.virtual() || Modifier.isAbstract(clazz.getModifiers());
    }

    public boolean isVersioned() {
        return metadata.versioned();
    }

    public Metadata.ConfigurationItemRoot getRoot() {
        return metadata.root();
    }

    public String getDescription() {
        return metadata.description();
    }

    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return properties.values();
    }

    public PropertyDescriptor getPropertyDescriptor(String name) {
        return properties.get(name);
    }

    public boolean isAssignableTo(Class<?> javaClass) {
        return javaClass.isAssignableFrom(clazz);
    }

    public boolean isAssignableTo(Type other) {
        return type.instanceOf(other);
    }

    /**
     * A new item with the given id, its properties holding their defaults.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T newInstance(String id) {
        try {
            Constructor<? extends ConfigurationItem> constructor = clazz.getDeclaredConstructor();
            // setAccessible lets a private no-argument constructor be used; a class without one
            // fails with IllegalStateException.
            constructor.setAccessible(true);
            ConfigurationItem item = constructor.newInstance();
            item.setId(id);
            // Defaults are applied after the constructor has run, so applyDefault can keep the
            // values the constructor assigns.
            for (PropertyDescriptor pd : properties.values()) {
                pd.applyDefault(item);
            }
            return (T) item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate type " + type, e);
        }
    }

    @Override
    public String toString() {
        return "Descriptor[" + type + "]";
    }
}
