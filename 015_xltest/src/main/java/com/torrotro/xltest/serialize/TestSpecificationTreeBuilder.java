/*
 * Builds a nested JSON array describing a project's test specifications for display. Top-level
 * specifications are fetched and sorted by title, then each becomes a JSON object carrying its
 * name, title, type, parent name, test tool name, whether it has runs, its latest qualification
 * outcome and its executable and importable flags. Specifications listed under a
 * "testSpecifications" property are turned into child arrays by calling the same method
 * recursively with the current node as parent. The three repositories are injected once through
 * the constructor and are only read during tree building.
 */
package com.torrotro.xltest.serialize;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.torrotro.xlt.plugin.api.testrun.TestRun;
import com.torrotro.xlt.plugin.api.testrun.TestRunsRepository;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Executable;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.repository.ProjectRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;

import java.util.Collections;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestSpecificationTreeBuilder {

    private final ProjectRepository projectRepository;
    private final TestSpecificationRepository testSpecificationRepository;
    private TestRunsRepository testRunsRepository;

    @Autowired
    public TestSpecificationTreeBuilder(ProjectRepository projectRepository, TestSpecificationRepository testSpecificationRepository, TestRunsRepository testRunsRepository) {
        this.projectRepository = projectRepository;
        this.testSpecificationRepository = testSpecificationRepository;
        this.testRunsRepository = testRunsRepository;
    }

    public JSONArray treeForTestSpecification(String projectId) throws JSONException {
        List<BaseTestSpecification> allTestSpecifications = projectRepository.getTestSpecifications(projectId);
        // A project with no specifications yields an empty JSON array instead of failing in the
        // sort or the loop.
        if (allTestSpecifications == null) allTestSpecifications = Collections.emptyList();
        // Sorts the list in place, and only at the top level: child lists keep the order in which
        // their property holds them.
        java.util.Collections.sort(allTestSpecifications, BaseTestSpecification.titleComparator);
        return createTestSpecificationTree(allTestSpecifications);

    }

    protected JSONArray createTestSpecificationTree(List<BaseTestSpecification> allTestSpecifications) throws JSONException {
        return createTestSpecificationTree(allTestSpecifications, null);
    }

    /**
     * Called first with a null parent, so top-level objects have no "parent" key and every deeper
     * object names its direct parent.
     */
    protected JSONArray createTestSpecificationTree(List<BaseTestSpecification> allTestSpecifications, BaseTestSpecification parent) throws JSONException {
        JSONArray jArray = new JSONArray();
        for (BaseTestSpecification testSpec : allTestSpecifications) {
            JSONObject child = new JSONObject();
            child.put("name", testSpec.getName());
            child.put("title", testSpec.getTitle());
            child.put("type", testSpec.getType());
            if (parent != null)
                child.put("parent", parent.getName());

            if (testSpec.hasProperty("testToolName"))
                child.put("testToolName", testSpec.getProperty("testToolName"));

            // "hasRuns" is true whenever the repository returns any latest run object for this
            // specification name, and false when it returns null.
            TestRun latestTestRuns = testRunsRepository.getLatestTestRun(testSpec.getName(), 0L);
            child.put("hasRuns", (latestTestRuns != null));  // Does this testspec have any test runs?

            Optional<QualificationResult> optional = testSpecificationRepository.getLatestQualificationResult(testSpec);
            if (optional.isPresent()) {
                QualificationResult qualificationResult = optional.get();
                // Only PASSED and FAILED set "result" (true or false). Any other outcome leaves
                // the key absent, and so does a specification with no qualification result.
                if (qualificationResult.getResult() == QualificationResult.Result.PASSED)
                    child.put("result", true);
                else if (qualificationResult.getResult() == QualificationResult.Result.FAILED)
                    child.put("result", false);
                // The failure reason is added whenever it is non-empty, whatever the result is.
                if (!Strings.isNullOrEmpty(qualificationResult.getLastFailureReason()))
                    child.put("message", qualificationResult.getLastFailureReason());
            }

            // Both conditions must hold, so a specification that implements Executable but reports
            // itself as not executable is sent as false.
            child.put("executable", testSpec instanceof Executable && ((Executable) testSpec).isExecutable());
            child.put("importable", (testSpec instanceof ActiveTestSpecification) && (!(testSpec instanceof Executable))); // executable specifications are not importable
            if (testSpec.hasProperty("testSpecifications")) {
                // The child list is built with this specification as the parent, so each of its
                // children gets "parent" set to this specification's name.
                List<BaseTestSpecification> children = testSpec.getProperty("testSpecifications");
                child.put("testSpecifications", createTestSpecificationTree(children, testSpec));
            }
            jArray.put(child);
        }
        return jArray;
    }
}
