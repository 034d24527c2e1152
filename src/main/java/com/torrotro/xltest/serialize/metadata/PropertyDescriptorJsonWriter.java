/*
 * Serializes a PropertyDescriptor to a JSON object, either as a standalone JAX-RS response through
 * writeTo and toJson or inside a descriptor's property array through the static
 * writePropertyDescriptor. The keys from name through size are written for every property. hidden,
 * defaultValue, referencedType and enumValues appear only when the property calls for them.
 */
package com.torrotro.xltest.serialize.metadata;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class PropertyDescriptorJsonWriter implements MessageBodyWriter<PropertyDescriptor> {


    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return true;
    }

    @Override
    public long getSize(PropertyDescriptor propertyDescriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the JAX-RS runtime the body length is not known in advance.
        return -1;
    }

    @Override
    public void writeTo(PropertyDescriptor propertyDescriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        entityStream.write(toJson(propertyDescriptor).getBytes(StandardCharsets.UTF_8));
    }


    @VisibleForTesting
    String toJson(PropertyDescriptor propertyDescriptor) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);

        writePropertyDescriptor(writer, propertyDescriptor);

        return stringWriter.toString();
    }
    /**
     * Static and package-visible so DescriptorJsonWriter can write each property straight into its
     * open "properties" array without building a separate string.
     */
    static void writePropertyDescriptor(JsonWriter writer, PropertyDescriptor propertyDescriptor) {
        writer.object();
        writer.key("name").value(propertyDescriptor.getName());
        writer.key("fqn").value(propertyDescriptor.getFqn());
        writer.key("label").value(propertyDescriptor.getLabel());
        writer.key("kind").value(propertyDescriptor.getKind().name());
        writer.key("description").value(propertyDescriptor.getDescription());
        writer.key("category").value(propertyDescriptor.getCategory());
        writer.key("asContainment").value(propertyDescriptor.isAsContainment());
        writer.key("inspection").value(propertyDescriptor.isInspectionProperty());
        writer.key("required").value(propertyDescriptor.isRequired());
        writer.key("requiredInspection").value(propertyDescriptor.isRequiredForInspection());
        writer.key("password").value(propertyDescriptor.isPassword());
        writer.key("transient").value(propertyDescriptor.isTransient());
        writer.key("size").value(propertyDescriptor.getSize().name());
        // hidden is written only as true, and a visible property leaves the key out rather than
        // writing false.
        if (propertyDescriptor.isHidden()) {
            writer.key("hidden").value(true);
        }
        // defaultValue follows the shape of the value: a Collection becomes a JSON array, a Map a
        // JSON object, and anything else a plain value. A null default leaves the key out.
        if (propertyDescriptor.getDefaultValue() != null) {
            Object defaultValue = propertyDescriptor.getDefaultValue();
            if (defaultValue instanceof Collection) {
                // writer.key returns the writer, so the array or object opened next becomes the
                // value of "defaultValue".
                valuesAsStrings(writer.key("defaultValue"), (Collection<?>) defaultValue);
            } else if (defaultValue instanceof Map) {
                mapAsStrings(writer.key("defaultValue"), (Map<?,?>) defaultValue);
            } else {
                writer.key("defaultValue").value(defaultValue);
            }
        }
        // Only the three reference kinds (single CI, list of CI, set of CI) carry a referenced
        // type, written in its full toString form.
        if (propertyDescriptor.getKind() == PropertyKind.CI || propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI || propertyDescriptor.getKind() == PropertyKind.SET_OF_CI) {
            writer.key("referencedType").value(propertyDescriptor.getReferencedType().toString());
        }
        // ENUM properties also list their allowed values as an array under enumValues.
        if (propertyDescriptor.getKind() == PropertyKind.ENUM) {
            valuesAsStrings(writer.key("enumValues"), propertyDescriptor.getEnumValues());
        }
        writer.endObject();
    }

    /**
     * Items go to writer.value unchanged, so JsonWriter decides how each one is rendered.
     */
    private static void valuesAsStrings(JsonWriter writer, Collection<?> values) {
        writer.array();

        for (Object item : values) {
            writer.value(item);
        }
        writer.endArray();
    }
    /**
     * Keys pass through String.valueOf, so a null key becomes "null". Each value is looked up with
     * map.get and handed to writer.value unchanged.
     */
    private static void mapAsStrings(JsonWriter writer, Map<?,?> map) {
        writer.object();

        for (Object key : map.keySet()) {
            writer.key(String.valueOf(key));
            writer.value(map.get(key));
        }
        writer.endObject();
    }

}
