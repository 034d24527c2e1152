/*
 * Signals that an item is still in use and maps to HTTP status 409, the same status as
 * ItemConflictException; the second constructor also passes an underlying cause to
 * DeployitException.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class ItemInUseException extends DeployitException {

    public ItemInUseException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }

    public ItemInUseException(Throwable cause, String messageTemplate, Object... params) {
        super(cause, messageTemplate, params);
    }
}
