package com.torrotro.deployit.core;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A collection of strings over the StringValues of a CI property. Reading gives the plain
 * strings; getWrapped gives the values with their encryption state.
 */
public abstract class AbstractStringView<T extends StringValue> extends AbstractCollection<String> {

    static final Function<StringValue, String> TO_STRING = new Function<StringValue, String>() {
        @Override
        public String apply(StringValue input) {
            return input.toString();
        }
    };

    static final Function<StringValue, StringValue> ENCRYPT = new Function<StringValue, StringValue>() {
        @Override
        public StringValue apply(StringValue input) {
            return input.encrypt();
        }
    };

    public abstract Collection<T> getWrapped();

    /**
     * A view of the same strings, all of them passwords.
     */
    public abstract AbstractStringView<T> encrypt();

    @Override
    public Iterator<String> iterator() {
        return Iterators.transform(getWrapped().iterator(), TO_STRING);
    }

    @Override
    public int size() {
        return getWrapped().size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean add(String s) {
        return getWrapped().add((T) new StringValue(s));
    }
}
