/*
 * A modifiable List<String> over a List of StringValues. Reads give each value's plain text, and
 * writes store new plain StringValues straight into the wrapped list, which is not copied. The
 * inner strings list does the index work. The outer List methods delegate to it, so AbstractList's
 * searching, iterators and sublists all run against the wrapped list.
 */
package com.torrotro.deployit.core;

import com.google.common.collect.Lists;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class ListOfStringView<T extends StringValue> extends AbstractStringView<T> implements List<String> {

    private final List<T> wrapped;

    /**
     * With get, size, set, add and remove defined, AbstractList gives a fully modifiable list. Its
     * indexOf, listIterator, subList and addAll are built on these five methods.
     */
    private final List<String> strings = new AbstractList<String>() {
        @Override
        public String get(int index) {
            return wrapped.get(index).toString();
        }

        @Override
        public int size() {
            return wrapped.size();
        }

        @SuppressWarnings("unchecked")
        @Override
        public String set(int index, String element) {
            // Returns the old plain text. The new element is always a plain StringValue, so
            // overwriting a password slot leaves an unencrypted value there.
            return wrapped.set(index, (T) new StringValue(element)).toString();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void add(int index, String element) {
            wrapped.add(index, (T) new StringValue(element));
        }

        @Override
        public String remove(int index) {
            return wrapped.remove(index).toString();
        }
    };

    public ListOfStringView(List<T> wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * A view stays as it is; plain strings become plain values. Null stays null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ListOfStringView from(List<String> list) {
        // An existing view is returned as the same object, so edits reach its wrapped list. Other
        // lists are copied, so later changes to the argument are not seen.
        if (list == null || list instanceof ListOfStringView) {
            return (ListOfStringView) list;
        }
        List<StringValue> values = Lists.newArrayList();
        for (String s : list) {
            values.add(new StringValue(s));
        }
        return new ListOfStringView(values);
    }

    @Override
    public List<T> getWrapped() {
        return wrapped;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public ListOfStringView<T> encrypt() {
        // The lazy transform is copied into a new ArrayList, so the result does not follow later
        // changes to this list. Values that are already encrypted come back as the same instances.
        return new ListOfStringView(Lists.newArrayList(Lists.transform(wrapped, ENCRYPT)));
    }

    @Override
    public boolean addAll(int index, Collection<? extends String> c) {
        // AbstractList inserts the elements one by one through add(index++, element). For example,
        // addAll(1, ["x", "y"]) on ["a", "b"] gives ["a", "x", "y", "b"].
        return strings.addAll(index, c);
    }

    @Override
    public String get(int index) {
        return strings.get(index);
    }

    @Override
    public String set(int index, String element) {
        return strings.set(index, element);
    }

    @Override
    public void add(int index, String element) {
        strings.add(index, element);
    }

    @Override
    public String remove(int index) {
        return strings.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return strings.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return strings.lastIndexOf(o);
    }

    @Override
    public ListIterator<String> listIterator() {
        return strings.listIterator();
    }

    @Override
    public ListIterator<String> listIterator(int index) {
        return strings.listIterator(index);
    }

    @Override
    public List<String> subList(int fromIndex, int toIndex) {
        return strings.subList(fromIndex, toIndex);
    }

    @Override
    public boolean equals(Object o) {
        // Compares by plain text with any List, as the List contract requires. A plain and an
        // encrypted "a" are therefore equal here, although StringValue.equals tells them apart.
        return o == this || strings.equals(o);
    }

    @Override
    public int hashCode() {
        // Uses List.hashCode over the plain strings, which keeps it consistent with equals.
        return strings.hashCode();
    }
}
