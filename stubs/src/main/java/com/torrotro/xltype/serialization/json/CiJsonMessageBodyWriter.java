// Stands in for the maker's CI serialization library (com.torrotro.xltype.serialization): own code,
// only the members this project calls.
package com.torrotro.xltype.serialization.json;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * JAX-RS writer of a ConfigurationItem, or a collection of them, as JSON. Containment lists are
 * written in full down to getDepth levels, with validation messages.
 */
public class CiJsonMessageBodyWriter implements MessageBodyWriter<Object> {
    private final ConfigurationItemConverter converter = new ConfigurationItemConverter();

    public CiJsonMessageBodyWriter() {
        converter.setWriteValidationMessages(true);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        if (Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType) {
            Type elementType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            return elementType instanceof Class && ConfigurationItem.class.isAssignableFrom((Class<?>) elementType);
        }
        return ConfigurationItem.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(Object entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void writeTo(Object entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        Writer out = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        CiJsonWriter writer = new CiJsonWriter(new JsonWriter(out));
        int depth = getDepth(annotations);
        if (entity instanceof Collection) {
            converter.writeCis((Collection<ConfigurationItem>) entity, writer, depth);
        } else {
            converter.writeCi((ConfigurationItem) entity, writer, depth);
        }
        out.flush();
    }

    /**
     * How many levels of containment lists are written in full, from the annotations of the
     * resource method; 0 writes them as ids. Subclasses read their depth annotation here.
     */
    protected int getDepth(Annotation[] annotations) {
        return 0;
    }
}
