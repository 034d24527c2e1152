/*
 * Signals that an item already exists; the annotation maps it to HTTP status 400, and the template
 * and parameters pass unchanged to DeployitException.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 400)
public class ItemAlreadyExistsException extends DeployitException {

    public ItemAlreadyExistsException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }
}
