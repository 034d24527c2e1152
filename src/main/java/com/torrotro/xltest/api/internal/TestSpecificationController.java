/*
 * Reads test specifications from the repository and shapes them for display. It returns a plain
 * list, an extended map that joins each spec with its parent project and test tool, a single spec
 * by id, report descriptors, recent run ids, and an event-stream status feed. The status feed
 * hands the raw response writer to the status stream. All data comes from the injected
 * repositories and stream; the controller keeps no request state of its own.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.domain.TestTool;
import com.torrotro.xltest.repository.ProjectRepository;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.repository.TestToolRepository;
import com.torrotro.xltest.serialize.TestSpecificationStatusStream;
import com.torrotro.xltest.utils.JcrUtils;
import com.torrotro.xltest.utils.TestToolUtils;

import java.io.PrintWriter;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.minidev.json.JSONObject;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/testspecifications")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class TestSpecificationController {

    private TestSpecificationRepository testSpecificationRepository;
    private ProjectRepository projectRepository;
    private final TestToolRepository testToolRepository;
    private TestSpecificationStatusStream testSpecificationStatusStream;
    private final TestRunsRepository testRunsRepository;


    @Autowired
    public TestSpecificationController(TestSpecificationRepository testSpecificationRepository, ProjectRepository projectRepository, TestToolRepository testToolRepository, TestSpecificationStatusStream testSpecificationStatusStream, TestRunsRepository testRunsRepository) {
        this.testSpecificationRepository = testSpecificationRepository;
        this.projectRepository = projectRepository;
        this.testSpecificationStatusStream = testSpecificationStatusStream;
        this.testToolRepository = testToolRepository;
        this.testRunsRepository = testRunsRepository;
    }

    @GET
    @Path("/")
    public Response getTestSpecificationsStatusesForProject() {
        return Response.ok(testSpecificationRepository.getAll()).build();
    }

    @GET
    @Path("/extended")
    public Response getTestSpecificationsForDisplay() {
        // Builds one JSON object keyed by spec name, each value holding id, title, type, project
        // and, when available, qualification and testTool. JSONObject is a map, so two specs with
        // the same name leave only the later one.
        List<BaseTestSpecification> testSpecifications = testSpecificationRepository.getAll();
        JSONObject result = new JSONObject();
        for (BaseTestSpecification spec : testSpecifications) {
            JSONObject tjs = new JSONObject();
            tjs.put("id", spec.getName());
            tjs.put("title", spec.getTitle());
            tjs.put("type", spec.getType().toString());
            
            // The qualification object is added only when hasQualificationType is true. Its
            // description is read from the descriptor of the qualification's type.
            if (spec.hasQualificationType()) {
                JSONObject qjs = new JSONObject();
                qjs.put("type", spec.getQualificationType());
                qjs.put("description", spec.getQualification().getType().getDescriptor().getDescription());
                tjs.put("qualification", qjs);                
            }

            // The project id is derived from the spec's own id through JcrUtils.getParentId, so
            // each spec is looked up under the node that contains it.
            String projectId = JcrUtils.getParentId(spec.getId());
            Project project = this.projectRepository.getProject(projectId);
            JSONObject pjs = new JSONObject();
            pjs.put("id", project.getName());
            pjs.put("title", project.getTitle());
            pjs.put("type", project.getType().toString());
            tjs.put("project", pjs);

            // A missing test tool does not fail this view: NotFoundException is caught and the
            // testTool key is left out, while any other exception propagates.
            try {
                TestTool testTool = TestToolUtils.getTestTool(this.testToolRepository, spec);
                JSONObject ttjs = new JSONObject();
                ttjs.put("name", testTool.getName());
                ttjs.put("category", testTool.getCategory());
                ttjs.put("defaultSearchPattern", testTool.getDefaultSearchPattern());
                tjs.put("testTool", ttjs);
            } catch (NotFoundException nfe) {
                // no test tool found: leave the testTool entry out
            }

            result.put(spec.getName(), tjs);
        }
        return Response.ok(result)
                .build();
    }

    @GET
    @Path("/{testSpecificationId}")
    public Response getTestSpecification(@PathParam("testSpecificationId") String testSpecificationId) {
        return Response.ok(testSpecificationRepository.getById(testSpecificationId)).build();
    }

    @GET
    @Path("/{testSpecificationName:.+}/reports")
    public Response findReportsForTestSpecification(@PathParam("testSpecificationName") String testSpecificationId) {
        final List<Descriptor> reportsForTestSpecification = testSpecificationRepository.findReportsForTestSpecification(testSpecificationId);
        return Response.ok().entity(reportsForTestSpecification).build();
    }

    @GET
    @Path("/{testSpecificationId}/status")
    @Produces("text/event-stream")
    public void getTestSpecificationsStatusFeed(@PathParam("testSpecificationId") String testSpecificationId, @Context HttpServletResponse response) throws Exception {
        // Content type and encoding are set before getWriter is called, because a servlet writer
        // takes its encoding from the response at the time it is obtained.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Connection", "keep-alive");
        final PrintWriter writer = response.getWriter();
        // The method returns void; all output is written by the status stream straight to the
        // writer.
        testSpecificationStatusStream.getSpecificationStatus(testSpecificationId, writer);

    }

    @GET
    @Path("/{testSpecificationId}/testruns")
    public Response getTestRuns(@PathParam("testSpecificationId") String testSpecificationId) {

        // Asks for at most 10 previous runs and returns only their ids, serialised as a JSON array
        // string.
        final List<TestRun> previousRuns = testRunsRepository.getPreviousRuns(testSpecificationId, 10);

        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        for (TestRun run : previousRuns) {
            jsonArrayBuilder.add(run.getId());
        }

        return Response.ok(jsonArrayBuilder.build().toString()).build();
    }

}
