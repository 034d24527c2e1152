/*
 * Single-method sink for events, whose implementations may throw any exception back to the sender.
 */
package com.torrotro.xltest.domain;

public interface EventHandler {
    void onReceive(Event event) throws Exception;
}
