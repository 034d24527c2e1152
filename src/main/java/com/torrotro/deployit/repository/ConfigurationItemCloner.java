/*
 * Makes a shallow copy of a configuration item by creating a new instance of the same type with
 * the same id and copying each declared property according to its kind. Scalar values and CI
 * references are shared between original and clone. Every collection or map gets a new container
 * holding the same elements, so adding to or removing from the clone's collections leaves the
 * original's unchanged. String views are rebuilt around a copy of their wrapped StringValue
 * elements, so the clone still holds a view rather than plain strings.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationItemCloner {

    public static<T extends ConfigurationItem> T cloneShallow(T ci) {
        // The type's descriptor drives both steps: it creates the empty instance with the original
        // id and lists the properties to copy.
        final Descriptor descriptor = ci.getType().getDescriptor();
        T clone = descriptor.newInstance(ci.getId());

        for (PropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
            switch (propertyDescriptor.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                case DATE:
                    // The same value object is set on the clone; no copy is made of it.
                    propertyDescriptor.set(clone, propertyDescriptor.get(ci));
                    break;
                case CI:
                    // The referenced item is shared, not cloned, which is what keeps the copy
                    // shallow.
                    propertyDescriptor.set(clone, propertyDescriptor.get(ci));
                    break;
                case SET_OF_STRING:
                    Set<String> set = (Set<String>) propertyDescriptor.get(ci);
                    // A view is rebuilt around a new set of the same StringValue objects, so the
                    // clone keeps the view type and its own container.
                    if (set instanceof SetOfStringView) {
                        Set<StringValue> values = ((SetOfStringView<StringValue>) set).getWrapped();
                        // Sets.newHashSet gives a HashSet, so iteration order, for example the
                        // document order from a LinkedHashSet, is not kept in the clone.
                        propertyDescriptor.set(clone, new SetOfStringView(Sets.newHashSet(values)));
                    }
                    else {
                        propertyDescriptor.set(clone, Sets.newHashSet(set));
                    }
                    break;
                case SET_OF_CI:
                    // A new set of the same CI objects: membership can change independently, but
                    // the referenced items themselves are shared.
                    propertyDescriptor.set(clone, Sets.newHashSet((Set<ConfigurationItem>) propertyDescriptor.get(ci)));
                    break;
                case LIST_OF_STRING:
                    List<String> list = (List<String>) propertyDescriptor.get(ci);
                    if (list instanceof ListOfStringView) {
                        List<StringValue> values = ((ListOfStringView<StringValue>) list).getWrapped();
                        // Lists keep their element order, since Lists.newArrayList copies in
                        // iteration order.
                        propertyDescriptor.set(clone, new ListOfStringView(Lists.newArrayList(values)));
                    }
                    else {
                        propertyDescriptor.set(clone, Lists.newArrayList(list));
                    }
                    break;
                case LIST_OF_CI:
                    propertyDescriptor.set(clone, Lists.newArrayList((List<ConfigurationItem>) propertyDescriptor.get(ci)));
                    break;
                case MAP_STRING_STRING:
                    Map<String, String> map = (Map<String, String>) propertyDescriptor.get(ci);
                    if (map instanceof MapStringStringView) {
                        Map<String, StringValue> values = ((MapStringStringView<StringValue>) map).getWrapped();
                        // The copied map is a HashMap around the same StringValue objects, so the
                        // keys stay the same but their order may change.
                        propertyDescriptor.set(clone, new MapStringStringView(Maps.newHashMap(values)));
                    }
                    else {
                        propertyDescriptor.set(clone, Maps.newHashMap(map));
                    }
                    break;
                // Any kind not listed above ends the clone with an exception, so a new property
                // kind needs its own case here.
                default:
                    // shouldn't happen
                    throw new IllegalStateException("Unsupported type: " + propertyDescriptor.getKind());
            }
        }
        return clone;
    }
}
