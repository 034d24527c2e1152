package com.torrotro.deployit.upgrade;

/**
 * The user did not confirm that the upgrades may run.
 */
@SuppressWarnings("serial")
public class UpgradeRejectedException extends RuntimeException {

    public UpgradeRejectedException(String message) {
        super(message);
    }
}
