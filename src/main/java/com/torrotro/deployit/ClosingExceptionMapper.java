package com.torrotro.deployit;

import java.util.UUID;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the REST exception mappers: the response a subclass builds, or, with hide.internals on,
 * a bare 500 whose details stay in the server log.
 */
public abstract class ClosingExceptionMapper<T extends Throwable> implements ExceptionMapper<T> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final boolean hideInternals;

    protected ClosingExceptionMapper(boolean hideInternals) {
        this.hideInternals = hideInternals;
    }

    public abstract Response handleException(T exception);

    @Override
    public Response toResponse(T exception) {
        return handleException(exception);
    }

    /**
     * @return null when the details may go to the client, else the response that hides them
     */
    protected Response checkWhetherWeHideInternals(int status, T exception, String content) {
        if (!hideInternals || status < 500) {
            return null;
        }
        String id = UUID.randomUUID().toString();
        logger.error(String.format("Internal error %s: %s", id, content), exception);
        return Response.status(status).entity(String.format("An internal error occurred (reference %s); see the server log.", id)).type("text/plain").build();
    }
}
