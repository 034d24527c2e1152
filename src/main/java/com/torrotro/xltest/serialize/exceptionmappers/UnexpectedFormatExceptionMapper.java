/*
 * Turns an UnexpectedFormatException into an HTTP 400 JSON response. The body is the shared base
 * response plus the exception message and a numeric status.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xlt.plugin.api.resultparser.UnexpectedFormatException;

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
@Produces(MediaType.APPLICATION_JSON)
public class UnexpectedFormatExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<UnexpectedFormatException> {

    private static final Logger LOG = LoggerFactory.getLogger(UnexpectedFormatExceptionMapper.class);

    @Override
    public Response toResponse(UnexpectedFormatException exception) {
        Map<String, Object> response = getBaseResponse();
        // The exception is passed as the last argument, so SLF4J logs its stack trace at debug
        // level next to the response id.
        LOG.debug("UnexpectedFormatException with id {}", response.get("id"), exception);
        response.put("message", exception.getMessage());
        // The body repeats the HTTP status so clients can read it from the payload as well.
        response.put("status", 400);
        return Response.status(Response.Status.BAD_REQUEST)
            .type(MediaType.APPLICATION_JSON)
            .entity(response)
            .build();
    }
}
