/*
 * Serializes a type Descriptor to a JSON object for JAX-RS responses. writeTo encodes the string
 * from toJson as UTF-8, and toJson runs writeJson over a StringWriter. writeJson emits type, name,
 * the supertype list, the virtual flag, an optional root node name, the description and the
 * property list. Each property goes through PropertyDescriptorJsonWriter.writePropertyDescriptor,
 * so standalone and embedded properties share one JSON shape.
 */
package com.torrotro.xltest.serialize.metadata;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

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
public class DescriptorJsonWriter implements MessageBodyWriter<Descriptor> {
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return true;
    }

    @Override
    public long getSize(Descriptor descriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells the JAX-RS runtime the body length is not known in advance.
        return -1;
    }

    @Override
    public void writeTo(Descriptor descriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        entityStream.write(toJson(descriptor).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(Descriptor descriptor) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);

        writeJson(descriptor, writer);

        return stringWriter.toString();
    }

    /**
     * Public so callers holding an open JsonWriter can embed a descriptor object in larger output.
     */
    public void writeJson(Descriptor descriptor, JsonWriter writer) {
        writer.object();
        writer.key("type").value(descriptor.getType().toString());
        writer.key("name").value(descriptor.getType().getName());
        writeSuperTypes(writer, descriptor);
        writer.key("virtual").value(descriptor.isVirtual());
        // root is written only for non-virtual types that have a root node name, and getRoot() is
        // not called at all for virtual types.
        if (!descriptor.isVirtual() && descriptor.getRoot().getRootNodeName() != null) {
            writer.key("root").value(descriptor.getRoot().getRootNodeName());
        }
        writer.key("description").value(descriptor.getDescription());
        writePropertyDescriptors(writer, descriptor);
        writer.endObject();
    }

    private void writeSuperTypes(JsonWriter writer, Descriptor descriptor) {
        writer.key("extends");
        writer.array();
        for (com.torrotro.deployit.plugin.api.reflect.Type superType : descriptor.getSuperClasses()) {
            // BaseConfigurationItem is left out of extends, compared by simple name, while every
            // other supertype is written in its full toString form.
            if (!"BaseConfigurationItem".equals(superType.getName())) {
                writer.value(superType.toString());
            }
        }
        writer.endArray();
    }

    private static void writePropertyDescriptors(JsonWriter writer, Descriptor descriptor) {
        writer.key("properties");
        writer.array();
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            PropertyDescriptorJsonWriter.writePropertyDescriptor(writer, pd);
        }
        writer.endArray();
    }
}
