/*
 * Keeps one process-wide map from Type to Descriptor. register adds or replaces an entry by type.
 * getDescriptor fails fast with IllegalArgumentException for an unknown type, while exists tests
 * without failing.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * All known configuration item types, filled by LocalBooter.boot().
 */
public final class DescriptorRegistry {
    /**
     * ConcurrentHashMap allows lookups while types are being registered; its iteration order is
     * unspecified, so getDescriptors and getSubtypes return results in no defined order.
     */
    private static final Map<Type, Descriptor> descriptors = new ConcurrentHashMap<Type, Descriptor>();

    private DescriptorRegistry() {
    }

    public static void register(Descriptor descriptor) {
        // A second descriptor with the same type replaces the first.
        descriptors.put(descriptor.getType(), descriptor);
    }

    public static Descriptor getDescriptor(Type type) {
        Descriptor descriptor = descriptors.get(type);
        checkArgument(descriptor != null, "Unknown type [%s]", type);
        return descriptor;
    }

    public static Descriptor getDescriptor(String type) {
        return getDescriptor(Type.valueOf(type));
    }

    public static boolean exists(Type type) {
        return descriptors.containsKey(type);
    }

    public static Collection<Descriptor> getDescriptors() {
        return Collections.unmodifiableCollection(descriptors.values());
    }

    /**
     * Every registered type below the given one, however deep.
     */
    public static Collection<Type> getSubtypes(Type type) {
        List<Type> subtypes = new ArrayList<Type>();
        for (Descriptor descriptor : descriptors.values()) {
            // Each descriptor's super types already hold every @Metadata ancestor and prefixed
            // interface, so a single pass also finds indirect subtypes; the given type itself is
            // never included.
            if (descriptor.getSuperTypes().contains(type)) {
                subtypes.add(descriptor.getType());
            }
        }
        return subtypes;
    }
}
