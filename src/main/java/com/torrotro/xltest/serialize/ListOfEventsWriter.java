package com.torrotro.xltest.serialize;

import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.view.ListOfEvents;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONWriter;

/**
 * Writes events as JSON objects of their properties; a list of events as an array of them.
 */
public class ListOfEventsWriter extends BasicMessageBodyWriter<ListOfEvents> {

    @Override
    protected void writeJson(ListOfEvents events, JSONWriter writer) throws JSONException {
        writer.array();
        for (Event event : events) {
            writeEvent(event, writer);
        }
        writer.endArray();
    }

    public String toJson(Event event) throws JSONException {
        StringWriter stringWriter = new StringWriter();
        writeEvent(event, new JSONWriter(stringWriter));
        return stringWriter.toString();
    }

    private void writeEvent(Event event, JSONWriter writer) throws JSONException {
        writeValue(event.getProperties(), writer);
    }

    /**
     * Maps become objects and collections arrays, at any depth.
     */
    private void writeValue(Object value, JSONWriter writer) throws JSONException {
        if (value instanceof Map) {
            writer.object();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writer.key(String.valueOf(entry.getKey()));
                writeValue(entry.getValue(), writer);
            }
            writer.endObject();
        } else if (value instanceof Collection) {
            writer.array();
            for (Object element : (Collection<?>) value) {
                writeValue(element, writer);
            }
            writer.endArray();
        } else {
            writer.value(value);
        }
    }
}
