/*
 * Callback that consumes events during an import and may throw any exception.
 */
package com.torrotro.xltest.domain;

public interface EventHandler {
    void onReceive(Event event) throws Exception;
}
