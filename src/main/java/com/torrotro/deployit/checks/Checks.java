/*
 * When the expression is false, checkArgument throws IncorrectArgumentException with the given
 * template and params. The exception's HttpResponseCodeResult makes it a client error with status
 * 400.
 */
package com.torrotro.deployit.checks;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

/**
 * Argument checks whose failure is the caller's fault, reported as HTTP 400.
 */
public class Checks {

    private Checks() {
    }

    /**
     * DeployitException formats the template only when params are given, so "100% done" with no
     * params stays literal.
     */
    public static void checkArgument(boolean expression, String messageTemplate, Object... params) {
        if (!expression) {
            throw new IncorrectArgumentException(messageTemplate, params);
        }
    }

    @SuppressWarnings("serial")
    @HttpResponseCodeResult(statusCode = 400)
    public static class IncorrectArgumentException extends DeployitException {
        public IncorrectArgumentException(String messageTemplate, Object... params) {
            super(messageTemplate, params);
        }
    }
}
