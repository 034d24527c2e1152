/*
 * A Spring-managed JAX-RS resource that lists, reads, creates, updates, duplicates and deletes
 * dashboards as JSON under /api/internal/dashboards, with caching disabled. Listing, lookup,
 * create and update go through DashboardRepository, while duplicate and delete use the generic
 * RepositoryService directly. Duplicating reads the source, creates the new dashboard with a
 * generated id, copies the source tiles onto it and saves the dashboard and tiles in one
 * createOrUpdate call. The {id:.+} path templates let ids contain slashes.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.collect.ComparisonChain;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.repository.DashboardRepository;
import com.torrotro.xltest.serialize.CiDepth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/dashboards")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class DashboardController {
    private static final Logger LOG = LoggerFactory.getLogger(DashboardController.class.getName());

    private DashboardRepository dashboardRepository;

    private RepositoryService repository;
    private Validator validator;

    @Autowired
    public DashboardController(RepositoryService repository, Validator validator, DashboardRepository dashboardRepository) {
        this.repository = repository;
        this.validator = validator;
        this.dashboardRepository = dashboardRepository;
    }

    @GET
    @Path("/")
    @CiDepth(1)
    public List<Dashboard> getDashboards() {
        final List<Dashboard> dashboards = dashboardRepository.getAllEnhancedWithReportProperties();
        // The repository's list is sorted in place before it is returned.
        sortOnTitle(dashboards);
        return dashboards;
    }

    @GET
    @Path("/{id:.+}")
    @CiDepth(1)
    public Dashboard getDashboard(@PathParam("id") final String id) {
        LOG.info("reading dashboard with id: {}", id);
        try {
            // A NotFoundException is logged, then rethrown unchanged so the caller's error
            // handling still applies.
            return dashboardRepository.getById(id);
        } catch (NotFoundException e) {
            LOG.error("Couldn't find dashboard {}", id);
            throw e;
        }
    }

    @PUT
    @Path("/{id:.+}")
    public void update(@PathParam("id") final String id, final BaseConfigurationItem item) {
        LOG.info("update dashboard id: {}", id);
        // The path id must equal the body's id; a mismatch throws IllegalArgumentException before
        // anything is written.
        if (!id.equals(item.getId())) {
            throw new IllegalArgumentException("Passed dashboard " + item.getId() + ", but expected " + id);
        }
        // The cast throws ClassCastException if the body is a configuration item of another type.
        dashboardRepository.update(id, (Dashboard) item);
    }

    @POST
    @Path("/duplicate/{id:.+}")
    public Response duplicate(@PathParam("id") final String fromDashboardId, final BaseConfigurationItem item) {
        LOG.info("duplicate: fromDashboardId={} item={}" ,fromDashboardId, item);
        // The source dashboard is read before anything is created.
        final Dashboard fromDashboard = repository.read(fromDashboardId);

        final Dashboard dashboard = (Dashboard) item;
        // Any id sent in the body is replaced with a fresh one, so the copy gets a new id whatever
        // the client sent.
        generateDashboardId(dashboard);
        repository.create(dashboard);
        // Re-reads the created dashboard so the copied tiles are attached to the stored instance.
        final Dashboard createdDashboard = repository.read(dashboard.getId());

        List<DashboardTile> copiedTiles = new ArrayList<DashboardTile>();
        for (DashboardTile eachToBeCopied : fromDashboard.getDashboardTiles()) {
            copiedTiles.add(eachToBeCopied.copyToDashboard(createdDashboard));
        }
        createdDashboard.setDashboardTiles(copiedTiles);

        final List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        items.add(createdDashboard);
        // The dashboard and its copied tiles are saved together in one createOrUpdate call.
        items.addAll(populateIdsInTilesCreatedByFrontend(copiedTiles, dashboard));

        repository.createOrUpdate(items.toArray(new ConfigurationItem[items.size()]));
        // Answers 201 with a fresh read, so the body shows what was stored.
        return Response.status(201).entity(repository.read(dashboard.getId())).build();
    }


    @POST
    @Path("/")
    public Response create(final BaseConfigurationItem item) {
        // Exceptions are logged and rethrown; the finally block logs completion whether or not
        // creation succeeded.
        try {
        dashboardRepository.create(item);
        return Response.status(201).entity(item).build();
        } catch (final Exception e) {
            LOG.error("Error creating dashboard item={} {}", item, e);
            throw e;
        }finally{
            LOG.info("create dashboard done item={}", item);
        }
    }

    @DELETE
    @Path("/{id:.+}")
    public Response delete(@PathParam("id") final String id) {
        LOG.info("delete dashboard: {}", id);
        // Deletes through RepositoryService and answers 204 with no body.
        repository.delete(id);
        return Response.status(204).build();
    }

    /**
     * Tiles whose name contains their title get an id of the form dashboard id, slash, random
     * UUID; e.g. a tile named "Overview 1" with title "Overview" is renamed, while other tiles
     * keep the id copyToDashboard gave them. The list is changed in place and returned.
     */
    private List<DashboardTile> populateIdsInTilesCreatedByFrontend(List<DashboardTile> tiles, Dashboard dashboard) {
        for (DashboardTile tile : tiles) {
            if (tile.getName().contains(tile.getTitle())) {
                tile.setId(dashboard.getId() + "/" + UUID.randomUUID().toString());
            }
        }
        return tiles;
    }

    private void generateDashboardId(Dashboard dashboard) {
        // Ids take the form DASHBOARD directory, slash, random UUID.
        dashboard.setId(Synthetic.DASHBOARD.jcrDirectory + "/" + UUID.randomUUID().toString());
    }

    private void sortOnTitle(final List<Dashboard> dashboards) {
        Collections.sort(dashboards, new Comparator<Dashboard>() {
            @Override
            public int compare(final Dashboard o1, final Dashboard o2) {
                // Orders by title, with ties broken by id.
                return ComparisonChain.start().compare(o1.getTitle(), o2.getTitle())
                        .compare(o1.getId(), o2.getId()).result();
            }
        });

    }
}
