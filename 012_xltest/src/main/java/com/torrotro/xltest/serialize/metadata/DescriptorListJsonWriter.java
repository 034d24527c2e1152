package com.torrotro.xltest.serialize.metadata;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * Renders a list of Descriptors (the metadata API's type list) as a JSON array of the objects that
 * DescriptorJsonWriter writes.
 */
@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class DescriptorListJsonWriter implements MessageBodyWriter<Collection<Descriptor>> {

    private final DescriptorJsonWriter descriptorWriter = new DescriptorJsonWriter();

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType
                && ((ParameterizedType) genericType).getActualTypeArguments()[0] == Descriptor.class;
    }

    @Override
    public long getSize(Collection<Descriptor> descriptors, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(Collection<Descriptor> descriptors, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        Writer out = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        JsonWriter writer = new JsonWriter(out);
        writer.array();
        for (Descriptor descriptor : descriptors) {
            descriptorWriter.writeJson(descriptor, writer);
        }
        writer.endArray();
        out.flush();
    }
}
