/*
 * Exposes JSON endpoints for projects and the test specifications inside them. All persistence and
 * lookups go to the injected repositories, and rendering goes to the tree builder and the status
 * stream. The path templates use the `.+` pattern, so project and specification names may contain
 * slashes. Deleting a specification offers a dry run that reports the dashboard tiles and
 * specification sets referring to it. The status endpoint bypasses JSON and writes server-sent
 * events straight to the servlet response.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltest.repository.DashboardRepository;
import com.torrotro.xltest.repository.ProjectRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.serialize.CiDepth;
import com.torrotro.xltest.serialize.TestSpecificationStatusStream;
import com.torrotro.xltest.serialize.TestSpecificationTreeBuilder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;

@Controller
@Path("/api/internal/projects")
@Produces({"application/json"})
@Consumes({"application/json"})
@NoCache
public class ProjectController {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectController.class);

    private final ProjectRepository projectRepository;
    private final DashboardRepository dashboardRepository;
    private final TestSpecificationRepository testSpecificationRepository;
    private final TestSpecificationTreeBuilder testSpecificationTreeBuilder;
    private final TestSpecificationStatusStream testSpecificationStatusStream;

    // All collaborators arrive through constructor injection and are kept in final fields. The
    // controller holds no other state between requests.
    @Autowired
    public ProjectController(ProjectRepository projectRepository, DashboardRepository dashboardRepository,
                             TestSpecificationRepository testSpecificationRepository,
                             TestSpecificationTreeBuilder testSpecificationTreeBuilder,
                             TestSpecificationStatusStream testSpecificationStatusStream) {
        this.projectRepository = projectRepository;
        this.dashboardRepository = dashboardRepository;
        this.testSpecificationRepository = testSpecificationRepository;
        this.testSpecificationTreeBuilder = testSpecificationTreeBuilder;
        this.testSpecificationStatusStream = testSpecificationStatusStream;
    }

    // Project ==========================

    @GET
    @Path("/")
    @CiDepth(1)
    public List<Project> getProjects() {
        List<Project> projects = projectRepository.getProjects();
        // Collections.sort works in place, so the repository must hand back a modifiable list; an
        // unmodifiable one would throw UnsupportedOperationException.
        Collections.sort(projects, Project.titleComparator);
        return projects;
    }

    @POST
    @Path("/")
    public Response createProject(BaseConfigurationItem item) {
        // The body is bound as a generic configuration item and then cast, so it must deserialize
        // to a Project; any other item type fails with ClassCastException.
        Project project = projectRepository.createProject((Project) item);
        LOG.debug("createProject: id = {}", project.getId());
        // Answers 201 with the stored project, whose id was assigned by the repository and logged
        // just above.
        return Response.status(HttpServletResponse.SC_CREATED).entity(project).build();
    }

    @PUT
    @Path("/{projectName:.+}")
    public void updateProject(@PathParam("projectName") String projectName, Project item) {
        projectRepository.update(item);
    }

    @GET
    @Path("/{projectName:.+}")
    public Project getProject(@PathParam("projectName") String projectName) {
        return projectRepository.getProject(projectName);
    }

    @DELETE
    @Path("/{projectName:.+}")
    public void delete(@PathParam("projectName") String projectName, @QueryParam("newProjectName") String newProjectName) {
        // When newProjectName has text, the project's specifications are moved there first so they
        // outlive the deleted project; a blank or missing value skips the move.
        if (StringUtils.hasText(newProjectName)){
            projectRepository.moveAllTestSpecifications(projectName, newProjectName);
        }
        projectRepository.delete(projectName);
    }

    // testspecifications ==========================

    @PUT
    @Path("/{projectName:.+}/testspecifications")
    public Response updateSpecificationForProject(@PathParam("projectName") String projectName, BaseTestSpecification item) {
        // The specification name comes from the body, not the path. MOVED returns 200 with the
        // item so the client sees where it ended up, UPDATED returns 204, and any other result
        // becomes 400.
        switch (projectRepository.updateSpecification(projectName, item.getName(), item)) {
            case MOVED:
                return Response.ok().entity(item).build();
            case UPDATED:
                return Response.noContent().build();
            default:
                return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }
    }

    @POST
    @Path("/{projectName:.+}/testspecifications")
    public Response createSpecificationForProject(@PathParam("projectName") String projectName, BaseTestSpecification item) {
        BaseTestSpecification newSpec = projectRepository.createSpecificationForProject(projectName, item);

        // This needs to return http 201!
        return Response.status(HttpServletResponse.SC_CREATED).entity(newSpec).build();
    }

    @GET
    @Path("/{projectName:.+}/testspecifications")
    public String getTestSpecificationsStatusesForProject(@PathParam("projectName") String projectName) throws JSONException {
        // The tree builder returns a JSON structure that is sent as its string form; a
        // JSONException propagates to the framework.
        return testSpecificationTreeBuilder.treeForTestSpecification(projectName).toString();
    }

    @GET
    @Path("/{projectName:.+}/testspecifications/{testSpecificationId:.+}")
    public BaseConfigurationItem getTestSpecification(@PathParam("projectName") String projectName,
                                                      @PathParam("testSpecificationId") String testSpecificationId) throws JSONException {
        return testSpecificationRepository.getSpecificationForProject(projectName, testSpecificationId);
    }

    @GET
    @Path("/{projectName:.+}/status")
    @Produces("text/event-stream")
    public void getTestSpecificationsStatusesForProject(@PathParam("projectName") String projectName, @Context HttpServletResponse response) throws Exception {
        // These headers turn the response into a server-sent event stream. The character encoding
        // is set before getWriter, because the servlet API applies it to the writer only if it is
        // set first.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Connection", "keep-alive");

        PrintWriter writer = response.getWriter();
        // The method returns nothing, so the body consists entirely of what the status stream
        // writes to this writer; how long the connection stays open depends on that call.
        testSpecificationStatusStream.getSpecificationStatuses(projectName, writer);
    }

    @GET
    @Path("/{projectName:.+}/testspecifications/{testSpecificationId:.+}/reports")
    public Response findReportsForTestSpecification(@PathParam("projectName") String projectName, @PathParam("testSpecificationId") String testSpecificationId) {
        // The specification is first resolved from the project and id, and the report descriptors
        // that apply to it are found from that object.
        BaseTestSpecification testSpecification = testSpecificationRepository.getSpecificationForProject(projectName, testSpecificationId);
        List<Descriptor> reportsForTestSpecification = testSpecificationRepository.findReportsForTestSpecification(testSpecification);
        // Each descriptor is reduced to the flat SimpleDescriptor view; newArrayList copies the
        // transformed view so the list can be sorted.
        List<SimpleDescriptor> simpleDescriptors = Lists.newArrayList(Collections2.transform(reportsForTestSpecification, new Function<Descriptor, SimpleDescriptor>() {
            @Override
            public SimpleDescriptor apply(Descriptor input) {
                return new SimpleDescriptor(input);
            }
        }));
        // Uses SimpleDescriptor's natural order, which puts the list in title order for display.
        Collections.sort(simpleDescriptors);
        return Response.ok(simpleDescriptors).build();
    }

    @DELETE
    @Path("/{projectName:.+}/testspecifications/{testSpecificationName:.+}")
    public Response deleteTestSpecification(@PathParam("projectName") String projectName,
                                            @PathParam("testSpecificationName") String testSpecificationName,
                                            @QueryParam("dryRun") boolean dryRun) {
        // A missing dryRun parameter binds to false, so a plain DELETE really deletes. A dry run
        // changes nothing and returns a map with two keys, dashboardTiles and
        // testSpecificationSets. Both lookups use only the specification name, not the project.
        if (dryRun) {
            Map<String, Object> result = new HashMap<>();
            result.put("dashboardTiles", groupByDashboard(dashboardRepository.findDashboardTilesBySpecificationName(testSpecificationName)));
            result.put("testSpecificationSets", testSpecificationRepository.findTestSpecificationSetsForSpecification(testSpecificationName));
            return Response.ok(result).build();
        } else {
            // The real deletion answers 204 with no body.
            testSpecificationRepository.deleteTestSpecification(projectName, testSpecificationName);
            return Response.noContent().build();
        }
    }

    // Fetches the owning dashboard once per tile and files the tile under that dashboard's title,
    // keeping input order within each list. For example, tiles t1 and t2 on dashboard "Nightly"
    // and t3 on "Release" give {"Nightly":[t1,t2],"Release":[t3]}. Two dashboards with the same
    // title share one list, and empty input gives an empty map.
    private Map<String, List<DashboardTile>> groupByDashboard(List<DashboardTile> dashboardTiles) {
        Map<String, List<DashboardTile>> result = new HashMap<>();
        for (DashboardTile dashboardTile : dashboardTiles) {
            String dashboardTitle = dashboardRepository.getById(dashboardTile.getDashboardId()).getTitle();
            // Creates the list lazily the first time a title is seen, so the add below always has
            // a list to append to.
            if (result.get(dashboardTitle) == null) {
                result.put(dashboardTitle, new ArrayList<DashboardTile>());
            }
            result.get(dashboardTitle).add(dashboardTile);
        }
        return result;
    }

    @DELETE
    @Path("/{projectName:.+}/testspecifications/{testSpecificationName:.+}/{testSpecificationParentId:.+}")
    public void deleteTestSpecificationReferenceFromParent(@PathParam("projectName") String projectName,
                                                           @PathParam("testSpecificationName") String testSpecificationName,
                                                           @PathParam("testSpecificationParentId") String testSpecificationParentId) {
        // Passes all three path values on unchanged; the parent id is the last path segment.
        testSpecificationRepository.deleteTestSpecificationReferenceFromParent(projectName, testSpecificationName, testSpecificationParentId);
    }


    // A flat JSON view of a report descriptor, exposed through public fields. Apart from the type,
    // each value is the default of one named property on the descriptor.
    static final class SimpleDescriptor implements Comparable<SimpleDescriptor> {
        public String type;
        public String title;
        public String userFriendlyDescription;
        public String iconName;

        /**
         * Expects the descriptor to define the title, userFriendlyDescription and iconName
         * properties, each with a non-null default, because toString is called on every one of
         * them.
         */
        public SimpleDescriptor(Descriptor descriptor) {
            type = descriptor.getType().toString();
            title = descriptor.getPropertyDescriptor("title").getDefaultValue().toString();
            userFriendlyDescription = descriptor.getPropertyDescriptor("userFriendlyDescription").getDefaultValue().toString();
            iconName = descriptor.getPropertyDescriptor("iconName").getDefaultValue().toString();
        }

        @Override
        public int compareTo(SimpleDescriptor o) {
            // Orders by title first, then type, description and icon, so two reports with the same
            // title still get a fixed order. The String comparisons throw on a null field.
            return ComparisonChain.start()
                    .compare(title, o.title)
                    .compare(type, o.type)
                    .compare(userFriendlyDescription, o.userFriendlyDescription)
                    .compare(iconName, o.iconName)
                    .result();
        }

        @Override
        public boolean equals(Object o) {
            // Compares the same four fields as compareTo, so equality agrees with the sort order;
            // Objects.equals tolerates nulls here.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SimpleDescriptor that = (SimpleDescriptor) o;
            return Objects.equals(type, that.type) &&
                    Objects.equals(title, that.title) &&
                    Objects.equals(userFriendlyDescription, that.userFriendlyDescription) &&
                    Objects.equals(iconName, that.iconName);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields that equals compares, so equal instances always hash the
            // same.
            return Objects.hash(type, title, userFriendlyDescription, iconName);
        }
    }
}
