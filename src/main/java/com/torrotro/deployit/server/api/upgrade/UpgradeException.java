/*
 * Gives upgrade failures their own exception type, with a message template and its parameters
 * passed on to the superclass.
 */
package com.torrotro.deployit.server.api.upgrade;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

/**
 * An upgrade of the repository failed.
 */
@SuppressWarnings("serial")
public class UpgradeException extends DeployitException {

    public UpgradeException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }
}
