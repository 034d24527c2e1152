/*
 * Turns a JSON request body into a ConfigurationItem for JAX-RS resources. readFrom reads exactly
 * one JSON map from the UTF-8 stream with extractJsonMapString, parses it, and prunes keys that
 * the CI's declared type does not know about. It then hands the pruned object to a CiJsonReader,
 * converts it with a fresh ConfigurationItemConverter, and resolves references through the
 * injected repository. isReadable accepts ConfigurationItem types and parameterized collections
 * whose first type argument is a ConfigurationItem type.
 */
package com.torrotro.xltest.serialize;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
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

@SuppressWarnings("unchecked")
@Component
@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class CiJsonMessageBodyReader implements MessageBodyReader<ConfigurationItem> {
	
	/**
	 * Used only after conversion, to resolve the references the converter collected.
	 */
	private Repository repository;

	private static final Logger LOG = LoggerFactory.getLogger(CiJsonMessageBodyReader.class);
	
	@Autowired
	public CiJsonMessageBodyReader(Repository repository) {
		this.repository = repository;
	}

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// For a parameterized collection such as List<ConfigurationItem>, the first type argument
		// is tested instead of the raw collection class.
		if (Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType) {
			type = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
		}
		
		return ConfigurationItem.class.isAssignableFrom(type);
	}

	@Override
	public ConfigurationItem readFrom(Class<ConfigurationItem> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException,
			WebApplicationException {
		
		final ConfigurationItemConverter converter = new ConfigurationItemConverter();
		
		JSONObject json;
		CiReader reader;
		// Starts empty so the catch block below always has a string to log.
		String jsonAsString = "";
		try {
			// Only the characters up to the brace that closes the top-level map are read; anything
			// after it stays unread in the stream.
			jsonAsString = extractJsonMapString(new InputStreamReader(entityStream, StandardCharsets.UTF_8));
			json = new JSONObject(jsonAsString);
			// Pruning happens before the CiJsonReader wraps the object, so the converter never
			// sees undeclared keys.
			discardUnknownProperties(json);
			reader = new CiJsonReader(json);
		} catch (JSONException e) {
			LOG.error("Unable to parse:\n" + jsonAsString);
			LOG.error("Exception is : ", e);
			throw new WebApplicationException(e);
		}

		ConfigurationItem ci;
		try {
			ci = converter.readCi(reader);
		} catch (IllegalArgumentException e) {
			LOG.error("Conversion error. Can't handle mapping this json: " + json + " to a CI");
			// Conversion failures are logged with the whole JSON and rethrown wrapping the
			// original exception, unlike parse failures, which become a WebApplicationException.
			throw new IllegalArgumentException(e);
		}
		
    	// Runs on the same converter instance after readCi, against the injected repository.
    	converter.resolveReferences(repository);
    		
		return ci;
	}

	/**
	 * Reads a single JSON map from the reader by matching curly braces outside of string literals,
	 * without parsing the JSON itself. Reading stops at the brace that closes the map.
	 */
	public static String extractJsonMapString(Reader reader) throws IOException {

		boolean backslash = false;
		boolean quote = false;
		// Starts at 1 because the opening brace is read and checked before the loop.
		int openBrace = 1;
		// On an empty stream read returns -1, whose char cast is not '{', so the check below
		// throws.
		int i = reader.read();
		char ch = (char) i;
		StringBuffer jsonBuffer = new StringBuffer();

		if (ch != '{')
			throw new IllegalArgumentException("Expecting '{' in json map");

		jsonBuffer.append(ch);

		do {
			i = reader.read();
			if (i == -1) {
				throw new IllegalArgumentException("Unexpected end of stream");
			}
			ch = (char) i;
			jsonBuffer.append(ch);
			// The character after a backslash is kept but not interpreted, so an escaped quote
			// does not end a string literal.
			if (backslash) {
				backslash = false;
				continue;
			}
			switch (ch) {
			case '"':
				quote = !quote;
				break;
			case '\\':
				backslash = true;
				break;
			case '{':
				// Braces inside string literals are not counted: for {"a":"}"} the quoted brace is
				// skipped and the count reaches 0 only at the final brace.
				if (!quote) {
					openBrace++;
				}
				break;
			// Example {"x":{"y":1}}: the count goes 1, 2 at the inner brace, 1 at its close, then
			// 0 at the last brace, which ends the loop.
			case '}':
				if (!quote) {
					openBrace--;
				}
				break;
			}

		} while (openBrace > 0 && i != -1);

		return jsonBuffer.toString();

	}

	private void discardUnknownProperties(JSONObject json) {
		try {
			// Without a "type" key nothing is removed.
			if (json.has("type")) {
				final com.torrotro.deployit.plugin.api.reflect.Type type = com.torrotro.deployit.plugin.api.reflect.Type.valueOf(json.getString("type"));
				Collection<String> validPropertyNames = Collections2.transform(type.getDescriptor().getPropertyDescriptors(), new Function<PropertyDescriptor, String>() {
					@Override
					public String apply(PropertyDescriptor propertyDescriptor) {
						return propertyDescriptor.getName();
					}
				});

				// The keys are copied into a list first, so removing entries from json in the loop
				// below does not disturb the iteration.
				Collection<String> unknownKeys = Collections2.filter(Lists.newArrayList(json.keys()), new Predicate<String>() {
					@Override
					public boolean apply(String jsonKey) {
						// "id", "type" and any key starting with "$" are always kept, even though
						// they are not property descriptors of the type.
						return !jsonKey.equals("id") && !jsonKey.equals("type") && !jsonKey.startsWith("$") && !validPropertyNames.contains(jsonKey);
					}
				});

				for (String unknownKey : unknownKeys) {
					LOG.warn("Unknown property [{}] found in type [{}]. It will be discarded before saving the CI!", unknownKey, type);
					json.remove(unknownKey);
				}
			}
		} catch (JSONException e) {
			// A JSONException here is only logged, and reading continues with whatever keys
			// remain.
			LOG.error("Exception while discarding unknown properties", e);
		}
	}
	
}
