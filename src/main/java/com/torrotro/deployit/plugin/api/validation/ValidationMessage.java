/*
 * Ties a message to a CI id and a property name; instances come only from error(), and
 * ("Infrastructure/h", "address", "required") prints as "Infrastructure/h.address: required".
 */
package com.torrotro.deployit.plugin.api.validation;

/**
 * A problem found with one property of an item.
 */
public class ValidationMessage {
    private final String ciId;
    private final String propertyName;
    private final String message;

    private ValidationMessage(String ciId, String propertyName, String message) {
        this.ciId = ciId;
        this.propertyName = propertyName;
        this.message = message;
    }

    public static ValidationMessage error(String ciId, String propertyName, String message) {
        return new ValidationMessage(ciId, propertyName, message);
    }

    public String getCiId() {
        return ciId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return ciId + "." + propertyName + ": " + message;
    }
}
