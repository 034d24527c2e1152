/*
 * Single-method callback that receives a result of type T when one is found.
 */
package com.torrotro.xltest.fitnesse;

public interface Feedback<T> {
    void found(T result);
}
