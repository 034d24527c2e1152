/*
 * Signals a missing item: the inherited HttpResponseCodeResult gives it and its subclasses status
 * 404, and the template and parameters go unchanged to DeployitException.
 */
package com.torrotro.deployit.exception;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

/**
 * Reported as HTTP 404.
 */
@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 404)
public class NotFoundException extends DeployitException {

    public NotFoundException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }
}
