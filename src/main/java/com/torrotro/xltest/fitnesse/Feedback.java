/*
 * Declares a generic callback, invoked through found, that receives a value of type T.
 */
package com.torrotro.xltest.fitnesse;

public interface Feedback<T> {
    public void found(T t);
}
