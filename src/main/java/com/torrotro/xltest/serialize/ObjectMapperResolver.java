package com.torrotro.xltest.serialize;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.serialize.metadata.DescriptorJsonWriter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.json.CiJsonWriter;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * The mapper of the JSON provider for Map, list and POJO bodies: configuration items and type
 * descriptors in them are written as their own writers write them, referenced items as ids. An
 * event body is read as the map of its properties.
 */
@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class ObjectMapperResolver implements ContextResolver<ObjectMapper> {

    private final ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
            .addSerializer(ConfigurationItem.class, new JsonSerializer<ConfigurationItem>() {
                @Override
                public void serialize(ConfigurationItem ci, JsonGenerator generator, SerializerProvider provider) throws IOException {
                    StringWriter json = new StringWriter();
                    new ConfigurationItemConverter().writeCi(ci, new CiJsonWriter(new JsonWriter(json)), 0);
                    generator.writeRawValue(json.toString());
                }
            })
            .addSerializer(Descriptor.class, new JsonSerializer<Descriptor>() {
                @Override
                public void serialize(Descriptor descriptor, JsonGenerator generator, SerializerProvider provider) throws IOException {
                    StringWriter json = new StringWriter();
                    new DescriptorJsonWriter().writeJson(descriptor, new JsonWriter(json));
                    generator.writeRawValue(json.toString());
                }
            })
            .addDeserializer(Event.class, new JsonDeserializer<Event>() {
                @Override
                public Event deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                    return new Event(parser.<Map<String, Object>>readValueAs(new TypeReference<Map<String, Object>>() {
                    }));
                }
            }));

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }
}
