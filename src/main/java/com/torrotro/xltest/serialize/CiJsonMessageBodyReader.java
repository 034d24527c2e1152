/*
 * A JAX-RS reader that turns a JSON request body into a ConfigurationItem. It reads exactly one
 * JSON object from the stream as UTF-8 and parses it. It then drops keys that are not properties
 * of the declared type and converts the rest with a password-encrypting converter. The converter's
 * references are resolved against the injected repository only after the item has been read. JSON
 * syntax errors become WebApplicationException. Brace-scanning and conversion errors surface as
 * IllegalArgumentException.
 */
package com.torrotro.xltest.serialize;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.json.CiJsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class CiJsonMessageBodyReader implements MessageBodyReader<ConfigurationItem> {
    private Repository repository;

    private static final Logger LOG = LoggerFactory.getLogger(CiJsonMessageBodyReader.class);

    @Autowired
    public CiJsonMessageBodyReader(Repository repository) {
        this.repository = repository;
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // For a parameterized collection, the element type is checked instead, so a List of
        // ConfigurationItem is reported as readable.
        if (Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType) {
            type = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
        }
        return ConfigurationItem.class.isAssignableFrom(type);
    }

    @Override
    public ConfigurationItem readFrom(Class<ConfigurationItem> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                                      MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {


        // A new converter is created for each request. readCi and then resolveReferences are
        // called on that same instance.
        ConfigurationItemConverter converter = new PasswordEncryptingCiConverter();
        // Set to "" so the catch block can log its length even when parsing fails before it is assigned.
        String jsonAsString = "";
        try {

            // Reading stops at the brace that closes the first object, so anything after it in the
            // stream is left unread.
            jsonAsString = extractJsonMapString(new InputStreamReader(entityStream, StandardCharsets.UTF_8));
            JSONObject json = new JSONObject(jsonAsString);
            // Unknown keys are stripped before conversion, so the converter only sees id, type,
            // "$"-prefixed keys and the type's declared properties.
            discardUnknownProperties(json);
            CiJsonReader reader = new CiJsonReader(json);
            ConfigurationItem result;
            try {
                result = converter.readCi(reader);
            } catch (IllegalArgumentException e) {
                LOG.error("Conversion error. Can't handle mapping this json to a CI");
                // Rethrown as IllegalArgumentException, which the JSONException handler below does
                // not catch. IllegalArgumentException from extractJsonMapString likewise passes
                // through.
                throw new IllegalArgumentException(e);
            }
            converter.resolveReferences(repository);
            return result;
        } catch (JSONException e) {
            LOG.error("Unable to parse json of length " + jsonAsString.length());
            LOG.error("Exception is : ", e);
            throw new WebApplicationException(e);
        }
    }

    // Reads exactly one JSON object from the reader by counting braces outside of quoted strings.
    public static String extractJsonMapString(Reader reader) throws IOException {
        // Starts at 1 because the opening brace is consumed before the loop. The loop ends when
        // depth returns to 0.
        int depth = 1;
        boolean inQuotes = false;
        boolean escaped = false;
        // The very first character must be '{': leading whitespace is rejected. An empty stream
        // gives -1, which casts to a character other than '{', so it is rejected too.
        int i = reader.read();
        char c = (char) i;
        StringBuilder buffer = new StringBuilder();
        if (c != '{') {
            throw new IllegalArgumentException("Expecting '{' in json map");
        }
        buffer.append(c);
        do {
            i = reader.read();
            if (i == -1) throw new IllegalArgumentException("Unexpected end of stream");
            c = (char) i;
            buffer.append(c);
            // The character after a backslash is stored but not interpreted, so an escaped quote
            // inside a string does not end the string.
            if (escaped) {
                escaped = false;
                continue;
            }
            switch (c) {
                case '"':
                    inQuotes = !inQuotes;
                    break;
                case '\\':
                    escaped = true;
                    break;
                case '{':
                    // Braces inside strings are ignored. For {"a":"}"} the quoted '}' is skipped
                    // and only the last brace brings depth to 0.
                    if (!inQuotes) depth++;
                    break;
                case '}':
                    if (!inQuotes) depth--;
                    break;
                case ':':
                    break;
            }
        }
        while (depth > 0 && i != -1);

        // The returned text includes both outer braces and everything between them exactly as
        // read.
        return buffer.toString();
    }

    /**
     * Removes keys from the json object that are not properties of its type,
     * keeping "id", "type" and keys starting with "$".
     */
    private void discardUnknownProperties(JSONObject json) {
        try {
            // Without a "type" key nothing is removed, and the object is passed on unchanged.
            if (json.has("type")) {
                final com.torrotro.deployit.plugin.api.reflect.Type type = com.torrotro.deployit.plugin.api.reflect.Type.valueOf(json.getString("type"));
                final Collection<String> validPropertyNames = Collections2.transform(type.getDescriptor().getPropertyDescriptors(), new Function<PropertyDescriptor, String>() {
                    @Override
                    public String apply(PropertyDescriptor propertyDescriptor) {
                        return propertyDescriptor.getName();
                    }
                });
                // The keys are copied into a new list first, so removing them from the JSON object
                // below does not disturb this iteration.
                Collection<String> unknownKeys = Collections2.filter(Lists.newArrayList(json.keys()), new Predicate<String>() {
                    @Override
                    public boolean apply(String jsonKey) {
                        // For a type whose only property is "name", the keys id, type, $ref and
                        // name are kept and a key such as "color" is removed.
                        return !jsonKey.equals("id") && !jsonKey.equals("type") && !jsonKey.startsWith("$") && !validPropertyNames.contains(jsonKey);
                    }
                });
                for (String unknownKey : unknownKeys) {
                    LOG.warn("Unknown property [{}] found in type [{}]. It will be discarded before saving the CI!", unknownKey, type);
                    json.remove(unknownKey);
                }
            }
        } catch (JSONException e) {
            // The error is only logged and reading continues, possibly with only some of the
            // unknown keys removed.
            LOG.error("Exception while discarding unknown properties", e);

        }
    }
}
