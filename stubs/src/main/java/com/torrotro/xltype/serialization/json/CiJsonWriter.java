// Stands in for the maker's CI serialization library (com.torrotro.xltype.serialization): own code,
// only the members this project calls.
package com.torrotro.xltype.serialization.json;

import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.CiWriter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Writes an item as a JSON object: "id", "type", the "$" meta keys and the properties by name.
 */
public class CiJsonWriter implements CiWriter {
    private final JsonWriter writer;

    public CiJsonWriter(JsonWriter writer) {
        this.writer = writer;
    }

    @Override
    public void startCi(String type, String id) {
        writer.object();
        writer.key("id").value(id);
        writer.key("type").value(type);
    }

    @Override
    public void token(String token) {
        writer.key("$token").value(token);
    }

    @Override
    public void ciAttributes(CiAttributes attributes) {
        writer.key("$ciAttributes").object();
        writer.key("createdBy").value(attributes.getCreatedBy());
        writer.key("createdAt").value(attributes.getCreatedAt());
        writer.key("lastModifiedBy").value(attributes.getLastModifiedBy());
        writer.key("lastModifiedAt").value(attributes.getLastModifiedAt());
        writer.endObject();
    }

    @Override
    public void startProperty(String name) {
        writer.key(name);
    }

    @Override
    public void endProperty() {
    }

    @Override
    public void valueAsString(String value) {
        writer.value(value);
    }

    @Override
    public void valueAsPrimitive(Object value) {
        writer.value(value);
    }

    @Override
    public void valuesAsStrings(Collection<?> values) {
        writer.array();
        for (Object value : values) {
            writer.value(value == null ? null : value.toString());
        }
        writer.endArray();
    }

    @Override
    public void mapAsStrings(Map<?, ?> map) {
        writer.object();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            writer.key(String.valueOf(entry.getKey())).value(entry.getValue() == null ? null : entry.getValue().toString());
        }
        writer.endObject();
    }

    @Override
    public void ciReference(String id) {
        writer.value(id);
    }

    @Override
    public void ciReferences(Collection<String> ids) {
        valuesAsStrings(ids);
    }

    @Override
    public void startList() {
        writer.array();
    }

    @Override
    public void endList() {
        writer.endArray();
    }

    @Override
    public void validationMessages(List<ValidationMessage> messages) {
        writer.key("$validationMessages").array();
        for (ValidationMessage message : messages) {
            writer.object();
            writer.key("ciId").value(message.getCiId());
            writer.key("propertyName").value(message.getPropertyName());
            writer.key("message").value(message.getMessage());
            writer.endObject();
        }
        writer.endArray();
    }

    @Override
    public void endCi() {
        writer.endObject();
    }
}
