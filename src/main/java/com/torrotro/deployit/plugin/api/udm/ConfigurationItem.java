package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.List;

/**
 * An item of the repository: an id (its path), a type and the properties that type declares.
 */
public interface ConfigurationItem {

    String getId();

    void setId(String id);

    /** The last segment of the id. */
    String getName();

    Type getType();

    boolean hasProperty(String name);

    <T> T getProperty(String name);

    void setProperty(String name, Object value);

    List<ValidationMessage> get$validationMessages();
}
