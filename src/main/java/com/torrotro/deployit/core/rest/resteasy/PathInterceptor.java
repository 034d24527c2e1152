/*
 * The request filter stores the request's path, relative to the application base, in the
 * thread-local PATH. The response filter removes it again, so a pooled thread does not carry a
 * stale path into its next request. Code on the serving thread reads PATH in between.
 */
package com.torrotro.deployit.core.rest.resteasy;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

/**
 * Keeps the path of the REST request being served on its thread, for error responses.
 */
@Provider
public class PathInterceptor implements ContainerRequestFilter, ContainerResponseFilter {

    /**
     * Holds null on a thread outside a filtered request.
     */
    public static final ThreadLocal<String> PATH = new ThreadLocal<String>();

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        PATH.set(requestContext.getUriInfo().getPath());
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        PATH.remove();
    }
}
