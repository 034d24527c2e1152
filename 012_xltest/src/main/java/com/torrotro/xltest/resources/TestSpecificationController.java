/*
 * Serves JSON under /testspecifications for test specifications stored in the repository, turning
 * each name from the request path into an id by prefixing "Configuration/TestSpecifications/". The
 * dashboard endpoint reads one specification, finds its tool through TestTools, picks a dashboard
 * for that tool's category and attaches the chosen test run to the dashboard's report holders. The
 * two delete endpoints edit the child lists of TestSpecificationSet items and save them with
 * createOrUpdate; the full delete then also deletes the item itself. The tree endpoint lists every
 * specification and renders it, with its children, as a nested JSON array.
 */
package com.torrotro.xltest.resources;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.Executable;
import com.torrotro.xltest.domain.ReportHolder;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.domain.TestSpecification;
import com.torrotro.xltest.domain.TestSpecificationSet;
import com.torrotro.xltest.domain.TestTool;
import com.torrotro.xltest.repository.NotFoundException;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.repository.TestTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/testspecifications")
@Produces(MediaType.APPLICATION_JSON)
public class TestSpecificationController {

    private static final Logger LOG = LoggerFactory.getLogger(TestSpecificationController.class);
    private final RepositoryService repositoryService;
    private final TestTools testTools;
    private final TestRunsRepository testRunsRepository;

    @Autowired
    public TestSpecificationController(
            RepositoryService repositoryService,
            TestTools testTools,
            TestRunsRepository testRunsRepository) {
        this.repositoryService = repositoryService;
        this.testTools = testTools;
        this.testRunsRepository = testRunsRepository;
    }

    /**
     * The ".+" pattern lets the name contain slashes, so an id such as
     * "Configuration/TestSpecifications/suite/unit" is reached as
     * /testspecifications/suite/unit/dashboard.
     */
    @GET
    @Path("/{testSpecificationName:.+}/dashboard")
    public BaseConfigurationItem findDashboardForTestSpecification(@PathParam("testSpecificationName") String testSpecificationName, @QueryParam("runId") String runId) {
        // A missing specification is logged, not thrown; the method then returns null, which
        // JAX-RS sends as an empty 204 response.
        TestSpecification testSpecification = null;
        try {
            testSpecification = repositoryService.read("Configuration/TestSpecifications/" + testSpecificationName);
        } catch (NotFoundException nfe) {
            LOG.warn("Could not find TestSpecifications named: " + testSpecificationName + ". I will just tell the user and will not deliver any dashboard");
        }
        if (testSpecification == null) return null;
        String testToolName = (String) testSpecification.getProperty("testToolName");
        TestTool testTool = testTools.findByName(testToolName);
        Dashboard dashboard = getRelevantDashboard(testTool);
        // The dashboard is null when no dashboard lists the tool's category, and that null is
        // returned as it is.
        if (dashboard != null) {
            dashboard.setTestSpecification(testSpecification);
            provideReportUrlsToDashboard(testSpecification, dashboard, runId);
        }
        return dashboard;
    }

    /**
     * Picks one test run and copies its data onto the dashboard. A non-empty runId selects that
     * run directly; otherwise the runs stored for this specification's name are fetched and the
     * first one is used. If the dashboard has no report holders, or no run is found, nothing is
     * set, including the date.
     */
    private void provideReportUrlsToDashboard(TestSpecification testSpecification, Dashboard dashboard, String runId) {
        if (dashboard.getReportHolders() == null) return;

        TestRun testRun = null;

        if (runId != null && !"".equals(runId)) {
            testRun = testRunsRepository.getTestRun(runId);
        } else {
            Map query = new HashMap();
            query.put("testSpecification", testSpecification.getName());
            List<TestRun> testRuns = testRunsRepository.getTestRuns(query);
            if (!testRuns.isEmpty()) {
                // Which run comes first depends entirely on the order getTestRuns returns; this
                // code does no sorting of its own.
                testRun = testRuns.get(0);
            }
        }

        if (testRun != null) {
            dashboard.setDate(testRun.getStartTime());
            for (ReportHolder holder : dashboard.getReportHolders()) {
                holder.setTestRunId(testRun.getId());
                // The showCaseData flag is copied only when the specification defines that
                // property, so holders of other specifications keep their own value.
                if (testSpecification.hasProperty("showCaseData")) {
                    holder.setShowCaseData((Boolean) testSpecification.getProperty("showCaseData"));
                }
            }
        }
    }

    /**
     * Lists every Dashboard and returns the first whose tool categories contain this tool's
     * category, so when categories overlap the repository's listing order decides. The match is
     * read again by id, and that read instance is the one the caller modifies.
     */
    private Dashboard getRelevantDashboard(TestTool testTool) {
        String toolCategory = testTool.getCategory();

        SearchParameters query = new SearchParameters().setType(Type.valueOf(Dashboard.class));
        List<Dashboard> allDashboards = repositoryService.listEntities(query);

        for (Dashboard dashboard : allDashboards) {
            List<String> toolCategories = dashboard.getToolCategories();
            if (toolCategories.contains(toolCategory)) {
                return repositoryService.read(dashboard.getId());
            }
        }
        return null;
    }

    /**
     * Removes the specification from every set that refers to it before deleting the item itself,
     * so no stored set is left pointing at a deleted id.
     */
    @DELETE
    @Path("/{testSpecificationName:.+}")
    public void deleteTestSpecification(@PathParam("testSpecificationName") String testSpecificationName) {

        LOG.info("removing test specification:" + testSpecificationName);
        String testSpecificationId = "Configuration/TestSpecifications/" + testSpecificationName;
        SearchParameters query = new SearchParameters().setType(Type.valueOf(BaseTestSpecification.class));
        List<BaseTestSpecification> allTestSpecifications = repositoryService.listEntities(query);

        removeIncludingReferences(testSpecificationId, allTestSpecifications);
        LOG.info("removed test specification:" + testSpecificationName);

    }

    /**
     * Removes only the link from the named parent set; the child specification itself stays in the
     * repository. If either item reads as null, nothing happens. The parent is saved only when the
     * child was actually in its list.
     */
    @DELETE
    @Path("/{testSpecificationName:.+}/{testSpecificationParentName:.+}")
    public void deleteTestSpecificationReferenceFromParent(@PathParam("testSpecificationName") String testSpecificationName, @PathParam("testSpecificationParentName") String testSpecificationParentName) {
        String testSpecificationId = "Configuration/TestSpecifications/" + testSpecificationName;
        ConfigurationItem testSpecification = repositoryService.read(testSpecificationId);

        String testSpecificationParentId = "Configuration/TestSpecifications/" + testSpecificationParentName;
        TestSpecificationSet testSpecificationParent = repositoryService.read(testSpecificationParentId);

        List<BaseTestSpecification> newListOfChildren = new ArrayList<BaseTestSpecification>();

        if (testSpecification != null && testSpecificationParent != null) {
            boolean referencePresent = false;
            // The parent's list is rebuilt without every entry whose id matches, so a child listed
            // twice loses both entries.
            for (BaseTestSpecification testSpec : testSpecificationParent.getTestSpecifications()) {
                if (testSpec.getId().equals(testSpecificationId)) {
                    referencePresent = true;
                } else {
                    newListOfChildren.add(testSpec);
                }
            }
            if (referencePresent) {
                testSpecificationParent.setTestSpecifications(newListOfChildren);
                repositoryService.createOrUpdate(new TestSpecificationSet[]{testSpecificationParent});
            }
        }
    }

    /**
     * Every set in the full listing is scanned, including sets that are also nested in other sets.
     * The delete runs only after all sets have been handled.
     */
    private void removeIncludingReferences(String testSpecificationId, List<BaseTestSpecification> allTestSpecifications) {
        for (BaseTestSpecification testSpec : allTestSpecifications) {
            if (testSpec instanceof TestSpecificationSet) {
                removeTestSpecificationReferenceFromSuperSetsRecursively(testSpecificationId, (TestSpecificationSet) testSpec);
            }
        }
        repositoryService.delete(testSpecificationId);
    }

    /**
     * Builds a copy of the set's children without the target id and recurses into each kept child
     * that is itself a set, but not into the removed one. A set is saved only when its own direct
     * list changed. Example: A = [X, B] and B = [X]; deleting X saves B as [] and A as [B].
     */
    private void removeTestSpecificationReferenceFromSuperSetsRecursively(String testSpecificationId, TestSpecificationSet testSetSpec) {
        List<BaseTestSpecification> newListOfChildren = new ArrayList<BaseTestSpecification>();
        boolean referencePresent = false;
        for (BaseTestSpecification testSpec : testSetSpec.getTestSpecifications()) {
            if (testSpec.getId().equals(testSpecificationId)) {
                referencePresent = true;
            } else {
                newListOfChildren.add(testSpec);
                if (testSpec instanceof TestSpecificationSet) {
                    removeTestSpecificationReferenceFromSuperSetsRecursively(testSpecificationId, (TestSpecificationSet) testSpec);
                }
            }
        }
        if (referencePresent) {
            testSetSpec.setTestSpecifications(newListOfChildren);
            repositoryService.createOrUpdate(new TestSpecificationSet[]{testSetSpec});
        }
    }


    /**
     * Every listed specification becomes a top-level entry, so a specification that is also a
     * child of a set appears both at the top level and again under that set.
     */
    @GET
    @Path("/")
    public String treeForTestSpecification() throws JSONException {

        SearchParameters query = new SearchParameters().setType(Type.valueOf(BaseTestSpecification.class));
        List<BaseTestSpecification> allTestSpecifications = repositoryService.listEntities(query);

        // A null listing is treated as empty, so the response is "[]" instead of an error.
        if (allTestSpecifications == null) {
            allTestSpecifications = Collections.emptyList();
        }

        return createTestSpecificationTree(allTestSpecifications).toString();
    }

    /**
     * Entries at the top level have no parent, so they carry no "parent" key.
     */
    protected JSONArray createTestSpecificationTree(List<BaseTestSpecification> allTestSpecifications) throws JSONException {
        return createTestSpecificationTree(allTestSpecifications, null);
    }

    /**
     * Each entry gets name, type, optional parent name and testToolName, and an "executable" flag
     * that is true only for an Executable whose isExecutable() is true. Children under the
     * "testSpecifications" property are rendered recursively with this item as their parent.
     * Example: set S with child T gives
     * [{"name":"S",...,"testSpecifications":[{"name":"T","parent":"S",...}]}].
     */
    protected JSONArray createTestSpecificationTree(List<BaseTestSpecification> allTestSpecifications, BaseTestSpecification parent) throws JSONException {
        JSONArray jArray = new JSONArray();

        for (BaseTestSpecification testSpec : allTestSpecifications) {

            JSONObject child = new JSONObject();

            child.put("name", testSpec.getName());
            child.put("type", testSpec.getType());
            if (parent != null) {
                child.put("parent", parent.getName());
            }
            if (testSpec.hasProperty("testToolName")) {
                child.put("testToolName", testSpec.getProperty("testToolName"));
            }
            child.put("executable", (testSpec instanceof Executable) && ((Executable) testSpec).isExecutable());

            if (testSpec.hasProperty("testSpecifications")) {
                List<BaseTestSpecification> children = (List<BaseTestSpecification>) testSpec.getProperty("testSpecifications");
                child.put("testSpecifications", createTestSpecificationTree(children, testSpec));
            }

            jArray.put(child);
        }
        return jArray;
    }
}
