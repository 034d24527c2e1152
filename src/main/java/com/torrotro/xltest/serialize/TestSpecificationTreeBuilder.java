/*
 * Builds the JSON tree that describes a project's test specifications. The top-level
 * specifications are sorted by title and turned into nodes, each carrying name, title and type.
 * Each node also holds the parent's name, whether a latest run exists, the qualification outcome
 * and message, and executable and importable flags. Specifications that have a
 * "testSpecifications" property get their children built recursively, with the current
 * specification passed as the parent.
 */
package com.torrotro.xltest.serialize;

import com.google.common.base.Strings;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Executable;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.repository.ProjectRepository;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.service.QualificationFinder;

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
    private TestRunsRepository testRunsRepository;
    private QualificationFinder qualificationFinder;

    @Autowired
    public TestSpecificationTreeBuilder(ProjectRepository projectRepository, TestRunsRepository testRunsRepository, QualificationFinder qualificationFinder) {
        this.projectRepository = projectRepository;
        this.testRunsRepository = testRunsRepository;
        this.qualificationFinder = qualificationFinder;
    }

    public JSONArray treeForTestSpecification(String projectId) throws JSONException {
        List<BaseTestSpecification> allTestSpecifications = projectRepository.getTestSpecifications(projectId);
        // A missing list is treated as empty, so the result is an empty array rather than an
        // exception.
        if (allTestSpecifications == null) {
            allTestSpecifications = Collections.emptyList();
        }

        // Sorts the list in place; only this top level is sorted, and nested children keep the
        // order of their property list.
        Collections.sort(allTestSpecifications, BaseTestSpecification.titleComparator);
        return createTestSpecificationTree(allTestSpecifications);
    }


    protected JSONArray createTestSpecificationTree(List<BaseTestSpecification> allTestSpecifications) throws JSONException {
        // A null parent means top-level nodes get no "parent" key.
        return createTestSpecificationTree(allTestSpecifications, null);
    }

    protected JSONArray createTestSpecificationTree(List<BaseTestSpecification> allTestSpecifications, BaseTestSpecification parent) throws JSONException {
        JSONArray jArray = new JSONArray();

        for (BaseTestSpecification testSpec : allTestSpecifications) {
            JSONObject child = new JSONObject();
            child.put("name", testSpec.getName());
            child.put("title", testSpec.getTitle());
            child.put("type", testSpec.getType());

            if (parent != null) {
                child.put("parent", parent.getName());
            }

            if( testSpec.hasProperty("testToolName"))
                child.put( "testToolName", (String) testSpec.getProperty("testToolName") );

            TestRun latestTestRuns = testRunsRepository.getLatestTestRun(testSpec.getName(), 0L);
            // true when the repository finds a latest run for this specification's name.
            child.put("hasRuns", latestTestRuns != null);

            QualificationResult qualificationResult = qualificationFinder.getQualification(testSpec);

            // The "result" key is omitted for any other outcome, so clients see three states:
            // true, false or absent.
            if (qualificationResult.getResult() == QualificationResult.Result.PASSED) {
                child.put("result", true);
            } else if (qualificationResult.getResult() == QualificationResult.Result.FAILED) {
                child.put("result", false);
            }

            // The message is added only for a non-empty failure reason.
            if(!Strings.isNullOrEmpty(qualificationResult.getFailureReason())) {
                child.put("message", qualificationResult.getFailureReason());
            }

            // Executable only when the specification implements Executable and reports itself
            // executable; importable marks an active specification that is not an Executable type.
            child.put("executable", testSpec instanceof Executable && ((Executable) testSpec).isExecutable());
            child.put("importable", testSpec instanceof ActiveTestSpecification && !(testSpec instanceof Executable));

            if (testSpec.hasProperty("testSpecifications")) {
                List<BaseTestSpecification> children = testSpec.getProperty("testSpecifications");
                // Recursion passes testSpec as the parent, so each child node records its parent's
                // name.
                child.put("testSpecifications", createTestSpecificationTree(children, testSpec));
            }

            jArray.put(child);
        }
        return jArray;
    }
}
