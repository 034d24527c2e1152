/*
 * Generic single-method function from an input of type T to a result of type O.
 */
package com.torrotro.xltest.domain;

public interface Computable<T, O> {
    public O compute(T t);
}
