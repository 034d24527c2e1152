/*
 * Converts a LicenseInstallationFailedException into an HTTP 503 JSON response. The response adds
 * the exception message, the status and the "license.installation.failed" error code to the base
 * map from AbstractExceptionMapper.
 */
package com.torrotro.xltest.serialize.exceptionmappers;

import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallationFailedException;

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
public class LicenseInstallationFailedExceptionMapper extends AbstractExceptionMapper implements ExceptionMapper<LicenseInstallationFailedException> {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseInstallationFailedExceptionMapper.class);
	
    @Override
    public Response toResponse(LicenseInstallationFailedException exception) {
        Map<String, Object> response = getBaseResponse();
        response.put("message", exception.getMessage());
        // Must match the HTTP status passed to Response.status below, since clients may read
        // either one.
        response.put("status", 503);
        response.put("error_code", "license.installation.failed");
        return Response.status(503).type(MediaType.APPLICATION_JSON).entity(response).build();
    }
}
