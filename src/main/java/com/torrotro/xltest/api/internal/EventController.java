/*
 * A JAX-RS resource under /api/internal/events that returns a single event as JSON and updates an
 * event's tags, both through EventRepository; the .+ templates let event ids contain slashes.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.serialize.ListOfEventsWriter;
import com.torrotro.xltest.service.EventRepository;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/events")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class EventController {
    private static final Logger LOG = LoggerFactory.getLogger(EventController.class);

    private final EventRepository eventRepository;
    /**
     * One serializer instance serves every request to this controller.
     */
    private final ListOfEventsWriter serializer = new ListOfEventsWriter();

    @Autowired
    public EventController(EventRepository eventRepository) {
        this.eventRepository = eventRepository;
    }

    @GET
    @Path("/{eventId:.+}")
    public Response findEvent(@PathParam("eventId") String eventId)
            throws JSONException {
        Event event = eventRepository.findById(eventId);
        // The event is serialized with ListOfEventsWriter.toJson and returned with status 200.
        return Response.status(200).entity(serializer.toJson(event)).build();
    }

    @POST
    @Path("/{eventId:.+}/tags/")
    public Response updatedTags(@PathParam("eventId") String eventId,
                                Map<String, Object> tags) {
        // Loads the event, merges the given map into its properties, saves it with update(event,
        // true) and answers 204 with no body.
        LOG.debug("Updating event {} with tags {}.", eventId, tags);
        Event event = eventRepository.findById(eventId);
        event.updateWithProperties(tags);
        eventRepository.update(event, true);
        return Response.status(204).build();
    }

}
