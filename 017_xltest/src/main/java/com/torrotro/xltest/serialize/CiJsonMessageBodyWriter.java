package com.torrotro.xltest.serialize;

import javax.ws.rs.Produces;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * Registers the inherited CI JSON writer as a Spring bean and JAX-RS provider.
 */
@Component
@Provider
@Produces("application/json")
public class CiJsonMessageBodyWriter extends com.torrotro.xltype.serialization.json.CiJsonMessageBodyWriter {
}
