/*
 * Callback through which test start, end and failure events are reported.
 */
package com.torrotro.xltest.jmeter;

public interface Feedback<T> {

    void found(T event);

}
