/*
 * Each item takes its type from the @Prefix of its concrete class's package and keeps an id, a
 * token, audit attributes and a list of validation messages. Named property access finds a
 * PropertyDescriptor in the type's descriptor, which then reads or writes the value on this item.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.List;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Base class of the item classes. Properties are reached by name through the type's descriptor.
 * Items order and compare by id.
 */
public class BaseConfigurationItem implements ConfigurationItem, Comparable<BaseConfigurationItem> {
    protected String id;
    protected Type type;
    private String $token;
    private CiAttributes $ciAttributes;
    private List<ValidationMessage> $validationMessages = new ArrayList<ValidationMessage>();

    public BaseConfigurationItem() {
        // getClass() is the concrete subclass, so its package needs @Prefix or construction throws
        // IllegalArgumentException; LocalHost, for example, gets overthere.LocalHost.
        this.type = Type.valueOf(getClass());
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        // "Infrastructure/host1" gives "host1"; an id without a slash gives lastIndexOf -1, so the
        // whole id comes back.
        return id == null ? null : id.substring(id.lastIndexOf('/') + 1);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public boolean hasProperty(String name) {
        // Unlike getProperty and setProperty, an unknown name gives false here instead of an
        // exception.
        return type.getDescriptor().getPropertyDescriptor(name) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        // The cast is unchecked, so a caller expecting the wrong type gets a ClassCastException at
        // its own call site.
        return (T) propertyDescriptor(name).get(this);
    }

    @Override
    public void setProperty(String name, Object value) {
        propertyDescriptor(name).set(this, value);
    }

    private PropertyDescriptor propertyDescriptor(String name) {
        PropertyDescriptor pd = type.getDescriptor().getPropertyDescriptor(name);
        checkArgument(pd != null, "Type %s has no property %s", type, name);
        return pd;
    }

    public String get$token() {
        return $token;
    }

    public void set$token(String token) {
        this.$token = token;
    }

    public CiAttributes get$ciAttributes() {
        return $ciAttributes;
    }

    public void set$ciAttributes(CiAttributes ciAttributes) {
        this.$ciAttributes = ciAttributes;
    }

    @Override
    public List<ValidationMessage> get$validationMessages() {
        return $validationMessages;
    }

    public void set$validationMessages(List<ValidationMessage> validationMessages) {
        this.$validationMessages = validationMessages;
    }

    @Override
    public int compareTo(BaseConfigurationItem o) {
        // String.valueOf turns a null id into "null", so items without an id sort as that text
        // instead of throwing.
        return String.valueOf(id).compareTo(String.valueOf(o.id));
    }

    @Override
    public boolean equals(Object o) {
        // Any ConfigurationItem can be equal, not only this class; both the type and the id must
        // match, and two null ids count as equal.
        return o instanceof ConfigurationItem && type.equals(((ConfigurationItem) o).getType())
                && (id == null ? ((ConfigurationItem) o).getId() == null : id.equals(((ConfigurationItem) o).getId()));
    }

    @Override
    public int hashCode() {
        // Equal items have equal ids, so hashing the id alone agrees with equals.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return type + "[" + id + "]";
    }
}
