/*
 * Turns DeployitException thrown during REST calls into JAX-RS responses. The status comes from
 * the exception class's HttpResponseCodeResult annotation, else 500. The body is either the
 * exception's entity serialized to XML with XStream, or all its messages as plain text, wrapped in
 * CDATA when the current thread asked for it. The superclass, built with the hide-internals flag,
 * may supply a replacement response; otherwise headers naming the exception type and request path
 * are added.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.core.rest.resteasy.PathInterceptor;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.xltype.serialization.xstream.XStreamReaderWriter;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Provider
@Component
public class DeployitExceptionMapper extends ClosingExceptionMapper<DeployitException> implements ExceptionMapper<DeployitException> {

    @Context
    private HttpServletRequest request;

    /**
     * Sets the wrapping flag for the calling thread only; it stays in effect for later exceptions
     * on that thread until it is set again.
     */
    public static void doCDataWrapping(boolean cDataWrapMessage) {
        doCDataWrapping.set(cDataWrapMessage);
    }

    /**
     * An unset value reads as null and is treated as no wrapping.
     */
    private static ThreadLocal<Boolean> doCDataWrapping = new ThreadLocal<Boolean>();

    @Autowired
    public DeployitExceptionMapper(ServerConfiguration config) {
        super(config.isHideInternals());
    }

    @Override
    public Response handleException(DeployitException exception) {
        logger.info("Intercepting DeployitException", exception);

        HttpResponseCodeResult annotation = exception.getClass().getAnnotation(HttpResponseCodeResult.class);
        int status = 500;
        if (annotation != null) {
            status = annotation.statusCode();
        }

        String content;
        if (exception.hasEntity()) {
            content = XStreamReaderWriter.getConfiguredXStream().toXML(exception.getEntity());
        } else {
            content = Exceptions.getAllMessages(exception);
            Boolean wrap = doCDataWrapping.get();
            if (wrap != null && wrap) {
                // Replacing "]]>" keeps the message from closing the section early, so "a]]>b"
                // becomes "<![CDATA[a___b]]>".
                content = "<![CDATA[" + content.replace("]]>", "___") + "]]>";
            }
        }

        // A non-null result is the superclass's own response, chosen with the hide-internals
        // setting, and is returned unchanged.
        Response resp = checkWhetherWeHideInternals(status, exception, content);
        if (resp != null) {
            return resp;
        }

        Response.ResponseBuilder response = Response.status(status);
        response.header("X-Deployit-Exception", "true");
        response.header("X-Exception-Type", exception.getClass().getName());
        response.header("X-Path", PathInterceptor.PATH.get());
        if (exception.hasEntity()) {
            // Only an exact "application/json" Accept header gets the raw entity object; a list
            // such as "application/json, text/plain" falls through to the XML text.
            if ("application/json".equals(request.getHeader("Accept"))) {
                response.entity(exception.getEntity());
            } else {
                response.entity(content);
                response.type("application/xml");
            }
            // Tells the client the body is a serialized entity rather than message text.
            response.header("X-Entity", "true");
        } else {
            response.entity(content);
            response.type("text/plain");
        }
        return response.build();
    }
}
