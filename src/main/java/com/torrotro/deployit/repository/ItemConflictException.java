/*
 * Signals a conflict on an item; the annotation maps it to HTTP status 409, and the template and
 * parameters pass unchanged to DeployitException.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class ItemConflictException extends DeployitException {

    public ItemConflictException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }

}
