package com.torrotro.xltest.serialize;

import com.torrotro.xltest.domain.ExecutionResult;
import com.torrotro.xltest.service.ExecutionProgressEvent;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONWriter;

/**
 * Writes the progress of a run as one JSON object; the status is the text of its ExecutionStatus,
 * such as "running".
 */
public class ExecutionProgressEventWriter extends BasicMessageBodyWriter<ExecutionProgressEvent> {

    public String serialize(ExecutionProgressEvent event) throws JSONException {
        return toJson(event);
    }

    @Override
    protected void writeJson(ExecutionProgressEvent event, JSONWriter writer) throws JSONException {
        ExecutionResult result = event.getExecutionResult();
        writer.object()
                .key("testSpecification").value(event.getTestSpecificationName())
                .key("status").value(result.getStatus().getStatus())
                .key("message").value(result.getMessage())
                .key("timeElapsed").value(result.getTimeElapsed())
                .key("timeLeft").value(event.getTimeLeft())
                .key("percentage").value(event.getPercentage())
                .endObject();
    }
}
