/*
 * Converts an ImportException into an HTTP 400 JSON response that adds the exception message,
 * status and the "illegal.argument" error code to the base map from AbstractExceptionMapper.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xltest.domain.ImportException;

import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class ImportExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<ImportException> {

    @Override
    public Response toResponse(ImportException exception) {
        Map<String, Object> response = getBaseResponse();
        response.put("message", exception.getMessage());
        // The status in the body duplicates the HTTP status below, so both must change together.
        response.put("status", 400);
        response.put("error_code", "illegal.argument");
        return Response.status(400).type(MediaType.APPLICATION_JSON).entity(response).build();
    }
}
