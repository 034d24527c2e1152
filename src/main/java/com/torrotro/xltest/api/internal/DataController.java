/*
 * Serves generic JSON endpoints that list, read, create, update, move and delete configuration
 * items in the RepositoryService by id. Create adds the id prefix and validates the id first. It
 * then gathers nested single-CI children that are not yet stored and writes them with the item in
 * one create call, children first. Update writes only when the path id equals the body id. Create
 * catches only ItemAlreadyExistsException, which it turns into a 409.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xltest.utils.JcrUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/data")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class DataController {

    private static final Logger LOG = LoggerFactory.getLogger(DataController.class.getName());

    private RepositoryService repository;
    /**
     * Only create uses the validator.
     */
    private Validator validator;

    @Autowired
    public DataController(RepositoryService repository, Validator validator) {
        this.repository = repository;
        this.validator = validator;
    }

    @GET
    @Path("/")
    public Collection<BaseConfigurationItem> getAll(@QueryParam("type") String type) {
        SearchParameters query = new SearchParameters();
        // Without a type parameter, all entities are listed.
        if (type != null) {
            query.setType(Type.valueOf(type));
        }
        return repository.listEntities(query);
    }

    @GET
    @Path("/{id:.+}")
    public BaseConfigurationItem get(@PathParam("id") String id) {
        LOG.info("reading item with id: " + id);
        // The .+ path pattern lets an id span slashes, so a request for data/a/b reads the id
        // "a/b".
        return repository.read(id);
    }

    @PUT
    @Path("/{id:.+}")
    public Response update(@PathParam("id") String id, BaseConfigurationItem item) {
        // This logs the body's id, not the path id, so on a mismatch the logged id is the one that
        // gets rejected.
        LOG.info("update item with id: " + item.getId());
        // An id mismatch returns 409 with the body and writes nothing. Success returns 201 even
        // when an existing item is updated.
        if (id.equals(item.getId())) {
            // This loop only logs property values. It changes nothing.
            for (PropertyDescriptor propertyDescriptor : item.getType().getDescriptor().getPropertyDescriptors()) {
                String name = propertyDescriptor.getName();
                Object propertyValue = propertyDescriptor.get(item);
                LOG.info("set property " + name + " to value: " + propertyValue);
            }
            // Unlike create, update does not collect nested children, so only this item is
            // written.
            repository.createOrUpdate(item);
            return Response.status(201).entity(item).build();
        } else {
            return Response.status(409).entity(item).build();
        }
    }

    @POST
    @Path("/")
    public Response create(BaseConfigurationItem item) {
        LOG.info("create item with id: {}", item.getId());
        // The prefix is applied before validation, so the id is checked in its final form.
        JcrUtils.addPrefixIfNeeded(item);
        JcrUtils.validateJcrId(item);
        // The top item goes in first, and nested children are inserted ahead of it, so it always
        // ends up last, e.g. [C, P].
        List<ConfigurationItem> toBeCreatedItems = new ArrayList<ConfigurationItem>();
        toBeCreatedItems.add(item);
        searchForNestedToBeCreatedCis(item, toBeCreatedItems);
        // Only the top item is validated. Nested children collected above are not.
        validator.validateCi(item);
        try {
            // All collected items go in one create call, in list order, so children are written
            // before their parents.
            repository.create(toBeCreatedItems.toArray(new ConfigurationItem[toBeCreatedItems.size()]));
            return Response.status(201).entity(item).build();
        } catch (ItemAlreadyExistsException e) {
            // Only an existing item maps to 409. Failures from validateJcrId or validateCi happen
            // before the try, and other exceptions from create are not caught here.
            return Response.status(409).entity(item).build();
        }
    }

    @GET
    @Path("/move/{id:.+}")
    public Response move(@PathParam("id") String id, @QueryParam("newId") String newId) {
        repository.move(id, newId);
        // The item at the path id is moved to the id in the newId query parameter, and the
        // response is 204 with no body.
        return Response.status(204).build();
    }

    /**
     * Walks single-CI properties recursively. Each child not yet in the repository is inserted at
     * the front, so descendants precede their parents, e.g. parent P, child C, grandchild G gives
     * [G, C, P].
     */
    private void searchForNestedToBeCreatedCis(ConfigurationItem item, List<ConfigurationItem> toBeCreatedCis) {
        for (PropertyDescriptor property : item.getType().getDescriptor().getPropertyDescriptors()) {
            if (property.getKind() == PropertyKind.CI) {
                ConfigurationItem child = item.getProperty(property.getName());
                // A child that already exists is skipped, and so are its own children, which are
                // never visited.
                if (child != null && !repository.exists(child.getId())) {
                    toBeCreatedCis.add(0, child);
                    searchForNestedToBeCreatedCis(child, toBeCreatedCis);
                }
            }
        }
    }

    @DELETE
    @Path("/{id:.+}")
    @Consumes("*/*")
    public Response delete(@PathParam("id") String id) {
        LOG.info("delete item with id: " + id);
        repository.delete(id);
        // The response is 200 with no body, while delete in DashboardController returns 204.
        return Response.ok().build();
    }

}
