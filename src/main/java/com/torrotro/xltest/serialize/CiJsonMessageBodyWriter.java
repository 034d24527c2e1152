package com.torrotro.xltest.serialize;

import java.lang.annotation.Annotation;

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

    /**
     * The depth of the resource method's CiDepth annotation, if it has one; an entity from an
     * exception mapper comes without annotations.
     */
    @Override
    protected int getDepth(Annotation[] annotations) {
        for (Annotation annotation : annotations == null ? new Annotation[0] : annotations) {
            if (annotation instanceof CiDepth) {
                return ((CiDepth) annotation).value();
            }
        }
        return super.getDepth(annotations);
    }
}
