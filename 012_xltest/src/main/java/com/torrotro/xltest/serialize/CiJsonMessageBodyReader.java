/*
 * Acts as a JAX-RS provider that turns a JSON request body into one configuration item. The stream
 * is decoded as UTF-8, its JSON map string is parsed and wrapped in a CiJsonReader, and a
 * ConfigurationItemConverter builds the item. References held in that item are then resolved
 * against the repository that Spring injects.
 */
package com.torrotro.xltest.serialize;

import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.json.CiJsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.jboss.resteasy.plugins.providers.jaxb.json.JsonParsing;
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
        // Collections are rejected, since readFrom produces a single configuration item.
        if (Collection.class.isAssignableFrom(type)) {
            return false;
        }
        return ConfigurationItem.class.isAssignableFrom(type);
    }

    @Override
    public ConfigurationItem readFrom(Class<ConfigurationItem> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                                      MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        // A new converter is made for each body, so nothing read from one request carries over to
        // the next.
        ConfigurationItemConverter converter = new ConfigurationItemConverter();
        ConfigurationItem result;
        JSONObject json;
        CiJsonReader reader;
        try {
            // Malformed JSON surfaces as a WebApplicationException built from the cause, which
            // JAX-RS answers with status 500 by default.
            json = new JSONObject(JsonParsing.extractJsonMapString(new InputStreamReader(entityStream, StandardCharsets.UTF_8)));
            reader = new CiJsonReader(json);
        } catch (JSONException e) {
            throw new WebApplicationException(e);
        }
        try {
            result = converter.readCi((CiReader) reader);
        } catch (IllegalArgumentException e) {
            LOG.error("Conversion error. Can't handle mapping this json: " + json + " to a CI");
            throw new IllegalArgumentException(e);
        }

        // Reference resolution uses the same converter that read the item and has to come after
        // readCi.
        converter.resolveReferences(repository);
        return result;
    }
}
