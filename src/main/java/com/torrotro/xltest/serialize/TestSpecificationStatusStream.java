package com.torrotro.xltest.serialize;

import com.google.common.base.Strings;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.repository.ProjectRepository;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.service.QualificationFinder;

import java.io.PrintWriter;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes the status of test specifications as server-sent events, one "data:" event per
 * specification: its latest run and its qualification. The stream then ends; an EventSource
 * client reconnects and so receives the statuses again.
 */
@Component
public class TestSpecificationStatusStream {

    private final ProjectRepository projectRepository;
    private final TestSpecificationRepository testSpecificationRepository;
    private final TestRunsRepository testRunsRepository;
    private final QualificationFinder qualificationFinder;

    @Autowired
    public TestSpecificationStatusStream(ProjectRepository projectRepository, TestSpecificationRepository testSpecificationRepository,
                                         TestRunsRepository testRunsRepository, QualificationFinder qualificationFinder) {
        this.projectRepository = projectRepository;
        this.testSpecificationRepository = testSpecificationRepository;
        this.testRunsRepository = testRunsRepository;
        this.qualificationFinder = qualificationFinder;
    }

    public void getSpecificationStatuses(String projectName, PrintWriter writer) throws JSONException {
        for (BaseTestSpecification testSpecification : projectRepository.getTestSpecifications(projectName)) {
            writeStatus(testSpecification, writer);
        }
        writer.close();
    }

    public void getSpecificationStatus(String testSpecificationName, PrintWriter writer) throws JSONException {
        writeStatus(testSpecificationRepository.getById(testSpecificationName), writer);
        writer.close();
    }

    private void writeStatus(BaseTestSpecification testSpecification, PrintWriter writer) throws JSONException {
        JSONObject status = new JSONObject();
        status.put("name", testSpecification.getName());
        status.put("title", testSpecification.getTitle());

        TestRun latestTestRun = testRunsRepository.getLatestTestRun(testSpecification.getName(), 0L);
        status.put("hasRuns", latestTestRun != null);
        if (latestTestRun != null) {
            JSONObject run = new JSONObject();
            run.put("id", latestTestRun.getId());
            run.put("finished", latestTestRun.isFinished());
            if (latestTestRun.getStartTime() != null) {
                run.put("startTime", latestTestRun.getStartTime().getTime());
            }
            if (latestTestRun.getFinishedTime() != null) {
                run.put("finishedTime", latestTestRun.getFinishedTime().getTime());
            }
            status.put("testRun", run);
        }

        // As in the specification tree: no "result" key means no verdict.
        QualificationResult qualificationResult = qualificationFinder.getQualification(testSpecification);
        if (qualificationResult.getResult() != QualificationResult.Result.NOT_FOUND) {
            status.put("result", qualificationResult.getQualification());
        }
        if (!Strings.isNullOrEmpty(qualificationResult.getFailureReason())) {
            status.put("message", qualificationResult.getFailureReason());
        }

        writer.write("data: " + status + "\n\n");
        writer.flush();
    }
}
