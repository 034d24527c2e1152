/*
 * A Set<String> over a Set of StringValues, with no copy of the wrapped set. Iteration and size
 * come from AbstractStringView, and add stores a plain StringValue. equals and hashCode follow the
 * Set contract on the plain strings.
 */
package com.torrotro.deployit.core;

import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.util.Set;

public class SetOfStringView<T extends StringValue> extends AbstractStringView<T> implements Set<String> {

    private final Set<T> wrapped;

    public SetOfStringView(Set<T> wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * A view stays as it is; plain strings become plain values. Null stays null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static SetOfStringView from(Set<String> set) {
        if (set == null || set instanceof SetOfStringView) {
            return (SetOfStringView) set;
        }
        // A LinkedHashSet keeps the input's iteration order.
        Set<StringValue> values = Sets.newLinkedHashSet();
        for (String s : set) {
            values.add(new StringValue(s));
        }
        return new SetOfStringView(values);
    }

    @Override
    public Set<T> getWrapped() {
        return wrapped;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public SetOfStringView<T> encrypt() {
        // Encryption can shrink the set. A plain "a" and an encrypted "a" are unequal
        // StringValues, but both become equal encrypted values, so the LinkedHashSet keeps one.
        return new SetOfStringView(Sets.newLinkedHashSet(Collections2.transform(wrapped, ENCRYPT)));
    }

    @Override
    public boolean equals(Object o) {
        // Checks the size first, then containsAll over the plain strings. For example, a view of
        // "a" and "b" equals a HashSet holding "a" and "b".
        return o == this || o instanceof Set && ((Set<?>) o).size() == size() && containsAll((Set<?>) o);
    }

    @Override
    public int hashCode() {
        // Sums the string hashes, as Set.hashCode does, with null counting as 0.
        int hash = 0;
        for (String s : this) {
            hash += s == null ? 0 : s.hashCode();
        }
        return hash;
    }
}
