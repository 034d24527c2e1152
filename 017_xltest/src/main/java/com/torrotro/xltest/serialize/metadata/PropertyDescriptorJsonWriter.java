/*
 * Turns a PropertyDescriptor into a JSON object for JAX-RS responses that produce
 * application/json. writeTo builds the full text in memory through toJson, which hands a
 * JsonWriter over a StringWriter to writePropertyDescriptor, and then writes the result to the
 * entity stream as UTF-8. writePropertyDescriptor always emits the same set of fixed keys and adds
 * "hidden", "defaultValue" and "referencedKind" only when their conditions hold. Collection and
 * Map default values go through the two private helpers, which write a JSON array or a JSON
 * object.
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

/**
 * MBW for PropertyDescriptor objects.
 */
@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class PropertyDescriptorJsonWriter implements MessageBodyWriter<PropertyDescriptor> {
	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Accepts every type and media type, so the choice of this writer rests on the generic
		// PropertyDescriptor parameter and the @Produces value.
		return true;
	}

	@Override
	public long getSize(PropertyDescriptor propertyDescriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Returning -1 tells the JAX-RS runtime that the length is not known in advance.
		return -1; // Unknown size.
	}

	@Override
	public void writeTo(PropertyDescriptor propertyDescriptor, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		// The whole document is built as a String before any byte reaches the stream.
		entityStream.write(toJson(propertyDescriptor).getBytes(StandardCharsets.UTF_8));
	}

	@VisibleForTesting
	String toJson(final PropertyDescriptor propertyDescriptor) {
		StringWriter stringWriter = new StringWriter();
		JsonWriter writer = new JsonWriter(stringWriter);
		writePropertyDescriptor(writer, propertyDescriptor);
		return stringWriter.toString();
	}

	/**
	 * Write a descriptor to the JSON output
	 *
	 * @param writer the JsonWriter to write to
	 * @param propertyDescriptor  the descriptor
	 */
	static void writePropertyDescriptor(JsonWriter writer, PropertyDescriptor propertyDescriptor) {
		// Each descriptor gets the keys name through size in every case; getKind() and getSize()
		// are dereferenced here, so both must be non-null.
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
		// "hidden" appears only when true, so a missing key means not hidden.
		if (propertyDescriptor.isHidden()) {
			writer.key("hidden").value(true);
		}
		// A null default writes no "defaultValue" key at all; for example, a property with no
		// default gives an object without that key.
		if (propertyDescriptor.getDefaultValue() != null) {
			Object defaultValue = propertyDescriptor.getDefaultValue();
			if (defaultValue instanceof Collection) {
				valuesAsStrings(writer.key("defaultValue"), (Collection) defaultValue);
			} else if (defaultValue instanceof Map) {
				mapAsStrings(writer.key("defaultValue"), (Map) defaultValue);
			} else {
				writer.key("defaultValue").value(defaultValue);
			}
		}
		// Only CI, LIST_OF_CI and SET_OF_CI kinds call getReferencedType(), so other kinds never
		// touch it.
		if(propertyDescriptor.getKind() == PropertyKind.CI || propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI || propertyDescriptor.getKind() == PropertyKind.SET_OF_CI) {
			writer.key("referencedKind").value(propertyDescriptor.getReferencedType().toString());
		}
		writer.endObject();
	}


	/**
	 * Writes each element with writer.value, keeping the collection's iteration order.
	 */
	private static void valuesAsStrings(JsonWriter writer, Collection<?> values) {
		writer.array();
		for (Object item : values) {
			writer.value(item);
		}
		writer.endArray();
	}

	/**
	 * Keys pass through String.valueOf, so a null key becomes "null"; values are written
	 * unchanged, in the map's keySet order.
	 */
	private static void mapAsStrings(JsonWriter writer, Map<?, ?> map) {

		writer.object();
		for (Object key : map.keySet()) {
			writer.key(String.valueOf(key));
			writer.value(map.get(key));
		}
		writer.endObject();
	}
}
