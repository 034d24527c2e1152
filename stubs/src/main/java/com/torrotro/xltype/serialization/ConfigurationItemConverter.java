// Stands in for the maker's CI serialization library (com.torrotro.xltype.serialization): own code,
// only the members this project calls.
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes configuration items through their type's descriptors. Items referred to by id
 * are collected by readCi and filled in by resolveReferences, so use one converter per read.
 * Items of a containment list are written in full down to the depth given, other references as
 * ids.
 */
public class ConfigurationItemConverter {

    private boolean writeValidationMessages;
    private final List<PendingReferences> pendingReferences = new ArrayList<PendingReferences>();

    public void setWriteValidationMessages(boolean writeValidationMessages) {
        this.writeValidationMessages = writeValidationMessages;
    }

    public ConfigurationItem readCi(CiReader reader) {
        return readCi(reader, null);
    }

    private ConfigurationItem readCi(CiReader reader, Type defaultType) {
        Type type = reader.getType() != null ? Type.valueOf(reader.getType()) : defaultType;
        if (type == null || !type.exists()) {
            throw new SerializationException("Unknown type [" + reader.getType() + "] of item " + reader.getId());
        }
        Descriptor descriptor = type.getDescriptor();
        ConfigurationItem ci = descriptor.newInstance(reader.getId());
        if (reader.getToken() != null && ci instanceof BaseConfigurationItem) {
            ((BaseConfigurationItem) ci).set$token(reader.getToken());
        }
        for (String name : reader.getPropertyNames()) {
            PropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor(name);
            if (propertyDescriptor == null) {
                throw new SerializationException("Unknown property [" + name + "] of type [" + type + "]");
            }
            reader.moveIntoProperty(name);
            try {
                readProperty(ci, propertyDescriptor, reader);
            } catch (SerializationException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new SerializationException("Cannot read property " + propertyDescriptor.getFqn() + " of item " + ci.getId(), e);
            }
        }
        return ci;
    }

    private void readProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor, CiReader reader) {
        switch (propertyDescriptor.getKind()) {
        case STRING:
            readStringProperty(ci, propertyDescriptor, reader);
            break;
        case SET_OF_STRING:
        case LIST_OF_STRING:
            readCollectionOfStringProperty(ci, propertyDescriptor, reader);
            break;
        case MAP_STRING_STRING:
            readMapStringStringProperty(ci, propertyDescriptor, reader);
            break;
        case CI:
        case SET_OF_CI:
        case LIST_OF_CI:
            readCiProperty(ci, propertyDescriptor, reader);
            break;
        default:
            // The descriptor converts the string to the kind of the property.
            propertyDescriptor.set(ci, reader.getStringValue());
        }
    }

    protected void readStringProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor, CiReader reader) {
        propertyDescriptor.set(ci, reader.getStringValue());
    }

    protected void readCollectionOfStringProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor, CiReader reader) {
        propertyDescriptor.set(ci, reader.getStringValues());
    }

    protected void readMapStringStringProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor, CiReader reader) {
        propertyDescriptor.set(ci, reader.<String>getStringMap());
    }

    /**
     * Nested items are read at once; when there are ids among the values the property is set by
     * resolveReferences.
     */
    private void readCiProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor, CiReader reader) {
        PendingReferences values = new PendingReferences(ci, propertyDescriptor);
        boolean hasIds = false;
        for (Object value : reader.getCiValues()) {
            if (value instanceof CiReader) {
                values.values.add(readCi((CiReader) value, propertyDescriptor.getReferencedType()));
            } else {
                values.values.add(value);
                hasIds = true;
            }
        }
        if (hasIds) {
            pendingReferences.add(values);
        } else {
            values.set();
        }
    }

    /**
     * Reads the items referred to by id in what readCi read, and sets them.
     */
    public void resolveReferences(Repository repository) {
        for (PendingReferences references : pendingReferences) {
            for (int i = 0; i < references.values.size(); i++) {
                Object value = references.values.get(i);
                if (value instanceof String) {
                    references.values.set(i, repository.read((String) value));
                }
            }
            references.set();
        }
        pendingReferences.clear();
    }

    public void writeCis(Collection<? extends ConfigurationItem> cis, CiWriter writer, int depth) {
        writer.startList();
        for (ConfigurationItem ci : cis) {
            writeCi(ci, writer, depth);
        }
        writer.endList();
    }

    public void writeCi(ConfigurationItem ci, CiWriter writer, int depth) {
        writer.startCi(ci.getType().toString(), ci.getId());
        if (ci instanceof BaseConfigurationItem) {
            BaseConfigurationItem item = (BaseConfigurationItem) ci;
            if (item.get$token() != null) {
                writer.token(item.get$token());
            }
            if (item.get$ciAttributes() != null) {
                writer.ciAttributes(item.get$ciAttributes());
            }
        }
        for (PropertyDescriptor propertyDescriptor : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = propertyDescriptor.get(ci);
            if (value != null) {
                writer.startProperty(propertyDescriptor.getName());
                writeProperty(value, propertyDescriptor, writer, depth);
                writer.endProperty();
            }
        }
        if (writeValidationMessages && ci.get$validationMessages() != null && !ci.get$validationMessages().isEmpty()) {
            writer.validationMessages(ci.get$validationMessages());
        }
        writer.endCi();
    }

    @SuppressWarnings("unchecked")
    private void writeProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer, int depth) {
        switch (propertyDescriptor.getKind()) {
        case STRING:
            writeStringProperty(value, propertyDescriptor, writer);
            break;
        case SET_OF_STRING:
        case LIST_OF_STRING:
            writeCollectionOfStringProperty(value, propertyDescriptor, writer);
            break;
        case MAP_STRING_STRING:
            writeMapStringStringProperty(value, propertyDescriptor, writer);
            break;
        case CI:
            writer.ciReference(((ConfigurationItem) value).getId());
            break;
        case SET_OF_CI:
        case LIST_OF_CI:
            if (propertyDescriptor.isAsContainment() && depth > 0) {
                writeCis((Collection<ConfigurationItem>) value, writer, depth - 1);
            } else {
                writeCollectionOfCiProperty(value, propertyDescriptor, writer);
            }
            break;
        case BOOLEAN:
        case INTEGER:
            writer.valueAsPrimitive(value);
            break;
        default:
            writer.valueAsString(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
        }
    }

    protected void writeStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.valueAsString(value.toString());
    }

    protected void writeCollectionOfStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.valuesAsStrings((Collection<?>) value);
    }

    protected void writeMapStringStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        writer.mapAsStrings((Map<?, ?>) value);
    }

    protected void writeCollectionOfCiProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        List<String> ids = new ArrayList<String>();
        for (Object ci : (Collection<?>) value) {
            ids.add(((ConfigurationItem) ci).getId());
        }
        writer.ciReferences(ids);
    }

    /** The values of one CI property: items, and ids still to be read. */
    private static class PendingReferences {
        private final ConfigurationItem ci;
        private final PropertyDescriptor propertyDescriptor;
        private final List<Object> values = new ArrayList<Object>();

        PendingReferences(ConfigurationItem ci, PropertyDescriptor propertyDescriptor) {
            this.ci = ci;
            this.propertyDescriptor = propertyDescriptor;
        }

        void set() {
            if (propertyDescriptor.getKind() == PropertyKind.CI) {
                propertyDescriptor.set(ci, values.isEmpty() ? null : values.get(0));
            } else {
                propertyDescriptor.set(ci, values);
            }
        }
    }
}
