package com.torrotro.deployit.engine.spi.exception;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the platform's own errors. The message is built from one or more formatted parts; the
 * REST layer maps subclasses to the status of their HttpResponseCodeResult (500 without one).
 */
@SuppressWarnings("serial")
public class DeployitException extends RuntimeException {

    private final List<String> messages = new ArrayList<String>();

    public DeployitException() {
    }

    public DeployitException(String messageTemplate, Object... params) {
        add(messageTemplate, params);
    }

    public DeployitException(Throwable cause, String messageTemplate, Object... params) {
        super(cause);
        add(messageTemplate, params);
    }

    public void add(String messageTemplate, Object... params) {
        messages.add(params.length == 0 ? messageTemplate : String.format(messageTemplate, params));
    }

    @Override
    public String getMessage() {
        return Joiner.on('\n').join(messages);
    }

    /**
     * Subclasses that carry a result object for the client return it here.
     */
    public Object getEntity() {
        return null;
    }

    public boolean hasEntity() {
        return getEntity() != null;
    }
}
