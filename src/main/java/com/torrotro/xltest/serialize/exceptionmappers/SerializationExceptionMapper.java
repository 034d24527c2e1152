/*
 * Converts a SerializationException into an HTTP 422 JSON response. The response shows the user a
 * fixed message and puts the technical detail in a separate "tech_message" field, on top of the
 * base map from AbstractExceptionMapper.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xltype.serialization.SerializationException;

import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Provider
@Produces (MediaType.APPLICATION_JSON)
public class SerializationExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<SerializationException> {

    private static final Logger LOG = LoggerFactory.getLogger(SerializationExceptionMapper.class);
	
    @Override
    public Response toResponse(SerializationException exception) {
        Map<String, Object> response = getBaseResponse();
        // The cause's message is preferred when a cause exists; otherwise the exception's own
        // message is used.
        String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
        // The user-facing text is the same for every such exception; only tech_message varies.
        response.put("message", "Not all information has been filled in correctly.");
        response.put("tech_message", errorMessage);
        // Kept equal to the HTTP status set on the response below.
        response.put("status", 422);
        response.put("error_code", "illegal.argument");
        return Response.status(422).type(MediaType.APPLICATION_JSON).entity(response).build();
    }
}
