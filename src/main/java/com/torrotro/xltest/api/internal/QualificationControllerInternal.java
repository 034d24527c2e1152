/*
 * Returns a JSON array with the name of every registered subtype of the xlt.Qualification type,
 * leaving out that base type itself. The registry is queried on each request, so types registered
 * later still appear.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/qualifications")
@Produces({"application/json"})
@Consumes({"application/json"})
@NoCache
public class QualificationControllerInternal {

    @GET
    @Path("/")
    public Response getAll() throws JSONException {
        String genericQualification = "xlt.Qualification";
        Descriptor genericQualificationDescriptor = DescriptorRegistry.getDescriptor(genericQualification);
        // getSubtypes is queried through the base descriptor's Type, so the registry must know
        // xlt.Qualification; the loop compares string forms to drop the base type if the result
        // includes it.
        Collection<Type> subtypes = DescriptorRegistry.getSubtypes(genericQualificationDescriptor.getType());

        JSONArray json = new JSONArray();
        for (Type eachQualificationType : subtypes) {
            // skip the generic qualification type itself
            if(!eachQualificationType.toString().equals(genericQualification)) {
                json.put(eachQualificationType.toString());
            }
        }
        // The array is serialized to a string by hand and sent as the body; its order follows the
        // collection returned by the registry.
        return Response.ok( json.toString() ).build();
    }



}
