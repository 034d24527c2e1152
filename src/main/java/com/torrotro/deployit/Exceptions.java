package com.torrotro.deployit;

import com.google.common.base.Throwables;

/**
 * Text of an exception for a client: its message and the messages of its causes.
 */
public final class Exceptions {

    private Exceptions() {
    }

    public static String getAllMessages(Throwable throwable) {
        StringBuilder messages = new StringBuilder();
        for (Throwable t : Throwables.getCausalChain(throwable)) {
            if (t.getMessage() != null) {
                if (messages.length() > 0) {
                    messages.append('\n');
                }
                messages.append(t.getMessage());
            }
        }
        return messages.toString();
    }
}
