/*
 * Base class for JAX-RS writers that render an entity as JSON with Jettison's JSONWriter. The
 * final methods fix the behaviour: any type is accepted, the size is unknown, and the output is
 * UTF-8. Subclasses only implement writeJson. The JSON is built fully in memory before anything is
 * written.
 */
package com.torrotro.xltest.serialize;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONWriter;

public abstract class BasicMessageBodyWriter<T> implements MessageBodyWriter<T> {
    @Override
    public final boolean isWriteable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        return true;
    }

    @Override
    public final long getSize(T instance, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public final void writeTo(T instance, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream outputStream)
            throws IOException, WebApplicationException {
        try {
            // A JSONException from writeJson stops the call before write, so no partial JSON
            // reaches the stream.
            outputStream.write(toJson(instance).getBytes("UTF-8"));
        } catch (JSONException e) {
            // Serialization errors become an HTTP 400 response.
            throw new WebApplicationException(e, 400);
        }
    }

    final String toJson(final T instance) throws JSONException {
        StringWriter stringWriter = new StringWriter();
        JSONWriter writer = new JSONWriter(stringWriter);
        writeJson(instance, writer);
        return stringWriter.toString();
    }

    protected abstract void writeJson(T instance, JSONWriter writer) throws JSONException;
}
