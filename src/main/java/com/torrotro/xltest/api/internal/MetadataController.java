/*
 * Serves read-only JSON lookups over the descriptors held in the static DescriptorRegistry. The
 * list endpoint drops virtual descriptors and can narrow the result to one type and the
 * descriptors that list it among their superclasses. It then sorts the result by type name. The
 * single lookup hands the requested type straight to the registry. The only shared state is a
 * logger and a stateless filter predicate.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

/**
 * Controller to help the UI to list and find Descriptors.
 */
@Controller
@Path("/api/internal/metadata")
@Consumes({"application/json"})
@Produces({"application/json"})
@NoCache
public class MetadataController {

    private static final Logger LOG = LoggerFactory.getLogger(MetadataController.class);

    // Keeps only non-virtual descriptors; it holds no state, so one static instance serves every
    // request.
    private static final Predicate<Descriptor> NO_VIRTUAL_TYPES = new Predicate<Descriptor>() {
        @Override
        public boolean apply(Descriptor input) {
            return !input.isVirtual();
        }
    };

    @GET
    @Path("type")
    public List<Descriptor> listDescriptors(@QueryParam("superType") Type type) {
        // The virtual filter runs before the supertype test, so both branches below exclude
        // virtual types. Collections2.filter gives a view, and newArrayList copies it into a list.
        ArrayList<Descriptor> descriptors = Lists.newArrayList(Collections2.filter(DescriptorRegistry.getDescriptors(), NO_VIRTUAL_TYPES));
        LOG.debug("findDescriptor: {}", type);
        List<Descriptor> result = new ArrayList<Descriptor>();

        // A missing superType query parameter means no narrowing: every non-virtual descriptor is
        // returned.
        if (type == null) {
            result.addAll(descriptors);
        } else {
            for (Descriptor descriptor : descriptors) {
                // A descriptor matches when it is the requested type itself or names it among its
                // superclasses; asking for a base type returns the base plus every non-virtual
                // descriptor derived from it.
                if (descriptor.getType().equals(type) || descriptor.getSuperClasses().contains(type)) {
                    result.add(descriptor);
                }
            }
        }
        // Orders by the type name string, which is case-sensitive, so names starting with
        // uppercase letters come before lowercase ones.
        Collections.sort(result, new Comparator<Descriptor>() {
            @Override
            public int compare(Descriptor o1, Descriptor o2) {
                return o1.getType().getName().compareTo(o2.getType().getName());
            }
        });
        return result;
    }

    @GET
    @Path("type/{type}")
    public Descriptor findDescriptor(@PathParam("type") Type type) {
        LOG.debug("findDescriptor: {}", type);
        // No virtual filter is applied here, so a type left out of the list can still be fetched
        // directly.
        return DescriptorRegistry.getDescriptor(type);
    }

}
