/*
 * Lays the property values of several configuration items of one type side by side for comparison.
 * The reference item takes position 0 and each other item the next position. For each item, the id
 * and type are written first, and then every non-hidden property as text, with passwords masked.
 * Keys are collected in first-seen order in a map whose lists hold one slot per item, filled by
 * position. The result is copied into a LinkedListMultimap, so each key maps to exactly one value
 * per item, in item order.
 */
package com.torrotro.deployit.service.comparison;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.DatatypeConverter;

import org.springframework.stereotype.Component;

/**
* Component that compares entities. Comparison result is a MultiMap that contains:
* <ul>
* <li> keys: field and property names.
* <li> values: textual representations of the field values.
* </ul>
*/
@Component
public class Comparator {

    /**
     * Text shown in place of each password value, so secrets never appear in the result.
     */
    private static final String PASSWORD_OBFUSCATION = "********";

    /**
     * Compares a reference entity with one or more other entities that must be of the same type.
     *
     * @param reference The reference entity.
     * @param entities  The entities to compare with.
     * @return The comparison result.
     */
    public ListMultimap<String, String> compare(final ConfigurationItem reference, Iterable<ConfigurationItem> entities) {
        // There is one slot per item: the other entities plus the reference.
        ComputingLinkedMap comparison = new ComputingLinkedMap(Iterables.size(entities) + 1);
        // Entities is iterated here, by Iterables.size and by Lists.newArrayList, so it must be an
        // Iterable that can be walked more than once.
        checkCiTypes(reference.getType(), entities);
        Descriptor descriptor = DescriptorRegistry.getDescriptor(reference.getType());
        int nrCi = 0;
        List<ConfigurationItem> entitiesToCompare = Lists.newArrayList();
        entitiesToCompare.add(reference);
        entitiesToCompare.addAll(Lists.newArrayList(entities));
        for (ConfigurationItem compareEntity : entitiesToCompare) {
            writeFields(comparison, compareEntity, nrCi);
            writeProperties(comparison, compareEntity, descriptor, nrCi);
            // The position counter rises in step with entitiesToCompare, so item i always writes
            // column i.
            nrCi++;
        }
        LinkedListMultimap<String, String> retval = LinkedListMultimap.create();
        // The key set keeps insertion order, so the rows come out as id, type, then properties in
        // descriptor order, with map entries where their property appears.
        for (String k : comparison.keySet()) {
            retval.putAll(k, comparison.get(k));
        }
        return retval;
    }

    private void writeProperties(ComputingLinkedMap comparison, ConfigurationItem ci,
            Descriptor descriptor, int nrCi) {

        Collection<PropertyDescriptor> nonHiddenDescriptors = Collections2.filter(descriptor.getPropertyDescriptors(), new Predicate<PropertyDescriptor>() {
            @Override
            public boolean apply(PropertyDescriptor input) {
                return !input.isHidden();
            }
        });

        for (PropertyDescriptor propertyDescriptor : nonHiddenDescriptors) {
            String key = propertyDescriptor.getName();
            Object value = propertyDescriptor.get(ci);

            switch (propertyDescriptor.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                    if (propertyDescriptor.isPassword()) {
                        value = PASSWORD_OBFUSCATION;
                    }
                    comparison.put(key, value != null ? value.toString() : null, nrCi);
                    break;
                case DATE:
                    if(value != null) {
                    	GregorianCalendar cal = new GregorianCalendar();
                    	// The date is read again from the descriptor rather than taken from value,
                    	// then printed in the XML Schema dateTime form using the calendar's
                    	// default time zone.
                    	cal.setTime((Date) propertyDescriptor.get(ci));
                        comparison.put(key, DatatypeConverter.printDateTime(cal), nrCi);
                    } else {
                        comparison.put(key, null, nrCi);
                    }
                    break;
                case ENUM:
                case CI:
                    comparison.put(key, value != null ? value.toString() : null, nrCi);
                    break;
                case MAP_STRING_STRING:
                    // A password map keeps its keys, but every value shown becomes the mask; a
                    // null map skips masking and adds no rows.
                    if (propertyDescriptor.isPassword() && value != null) {
                        // A copy is masked, so the item keeps its own values.
                        value = new LinkedHashMap<String, String>((Map<String, String>) value);
                        Set<String> strings = ((Map) value).keySet();
                        for (String string : strings) {
                            ((Map) value).put(string, PASSWORD_OBFUSCATION);
                        }
                    }
                    handleMap(comparison, key, ((Map) value), nrCi);
                    break;
                case LIST_OF_STRING:
                    // For a password list the mask list is set, and then the case falls through
                    // into SET_OF_STRING's check, which replaces it with a one-element masked set.
                    // Either way the joined text is a single mask.
                    if (propertyDescriptor.isPassword()) {
                        value = Lists.newArrayList(PASSWORD_OBFUSCATION);
                    }
                case LIST_OF_CI:
                case SET_OF_STRING:
                    if (propertyDescriptor.isPassword()) {
                        value = Sets.newHashSet(PASSWORD_OBFUSCATION);
                    }
                case SET_OF_CI:
                    // All four collection kinds end here and are joined as strings, so CI elements
                    // appear through their toString.
                    handleCollectionOfString(comparison, key, (Collection<String>) value, nrCi);
                    break;
                default:
                    throw new IllegalStateException("Should not end up here!");
            }

        }
    }

    private void handleMap(ComputingLinkedMap comparison, String key, Map<String, String> value, int nrCi) {
        if (value != null) {
            // Keys are sorted, so entry rows appear in the same order for every item whatever the
            // map's own order. An entry missing from one item's map leaves that item's slot as the
            // empty string.
            SortedSet<String> set = new TreeSet(value.keySet());
            if (value instanceof MapStringStringView) {
                Map<String, StringValue> wrapped = ((MapStringStringView<StringValue>)value).getWrapped();
                for (String k : set) {
                    StringValue stringValue = wrapped.get(k);
                    // View values are shown through toPublicFacingValue of the wrapped StringValue
                    // rather than through the view's own get.
                    comparison.put(key + ": " + k, stringValue.toPublicFacingValue(), nrCi);
                }
            } else {
                for (String k : set) {
                    comparison.put(key + ": " + k, value.get(k), nrCi);
                }
            }
        }
    }

    private void handleCollectionOfString(ComputingLinkedMap comparison, String key, Collection<String> value, int nrCi) {
        if (value != null) {
            // Elements are sorted and then joined with commas, so {"b","a"} and ["a","b"] both
            // give "a,b". A null collection writes nothing and leaves the slot empty.
            ArrayList<String> list = Lists.newArrayList(value);
            if (value instanceof AbstractStringView) {
                Collection<StringValue> wrapped = ((AbstractStringView<StringValue>)value).getWrapped();
                list = Lists.newArrayList(Collections2.transform(wrapped, new Function<StringValue, String>() {
                    public String apply(StringValue input) {
                        return input.toPublicFacingValue();
                    }
                }));
            }

            Collections.sort(list);
            comparison.put(key, Joiner.on(",").join(list), nrCi);
        }
    }

    /**
     * Id and type are written before the properties, which puts them in the first two rows.
     */
    private void writeFields(ComputingLinkedMap comparison, ConfigurationItem entity, int nrCi) {
        comparison.put("id", entity.getId(), nrCi);
        comparison.put("type", entity.getType().toString(), nrCi);
    }

    private void checkCiTypes(Type referenceType, Iterable<ConfigurationItem> entities) {
        for (ConfigurationItem entity : entities) {
            // Every entity is checked against the reference type before any values are read, so a
            // mixed input fails with this message instead of giving a partial result.
            Checks.checkArgument(entity.getType().equals(referenceType), "Not all configuration items are of type %s", referenceType);
        }
    }

    /**
     * Map whose get creates a missing key's list on demand: one empty-string slot per compared
     * item. For 3 items, the first put("k", "x", 1) creates ["", "", ""] and turns it into ["",
     * "x", ""]. A key that is never written for some item keeps "" for that item.
     */
    static class ComputingLinkedMap extends LinkedHashMap<String, List<String>> {

        private String[] strings;

        public ComputingLinkedMap(int listSize) {
            // The template is filled with empty strings, and each new list is copied from it, so
            // lists never share storage.
            this.strings = new String[listSize];
            Arrays.fill(strings, "");
        }

        @Override
        public List<String> get(Object o) {
            List<String> value = super.get(o);
            if (value == null) {
                value = Lists.newArrayList(strings);
                super.put((String)o, value);
            }
            return value;
        }

        public void put(String key, String value, int position) {
            List<String> values = get(key);
            // Removing and then inserting at the same index replaces one slot and keeps the list
            // length equal to the item count; a position outside 0 to listSize-1 throws
            // IndexOutOfBoundsException.
            values.remove(position);
            values.add(position, value);
        }
    }
}
