/*
 * Moves computed qualification results out of the event store and into the test specification
 * repository. doUpgrade queries the events whose @type is qualificationComputed and turns each one
 * into a QualificationResult through transform. It attaches that result to the test specification
 * the event names, then starts deleting the event. The deletes are started inside the loop and
 * awaited only after every event has been handled.
 */
package com.torrotro.xltest.upgrade.jcr.v130;

import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.repository.EventRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.FilteredQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MoveQualificationsToJcrUpgrade extends Upgrade {
    private static final Logger LOG = LoggerFactory.getLogger(MoveQualificationsToJcrUpgrade.class);
    /**
     * Event keys read by transform: a Boolean pass flag and an optional failure text.
     */
    private static final String QUALIFICATION = "qualification";
    private static final String QUALIFICATION_FAILURE_REASON = "failureReason";
    /**
     * Also passed to eventRepository.delete as the event type of each document to remove.
     */
    public static final String QUALIFICATION_COMPUTED = "qualificationComputed";

    @Autowired
    private EventRepository eventRepository;

    @Autowired
    private TestSpecificationRepository testSpecificationRepository;

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xl-testview", "1.3.0#4");
    }

    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        FilteredQueryBuilder queryBuilder = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(),
                FilterBuilders.termFilter("@type", QUALIFICATION_COMPUTED));
        List<Event> qualificationEvents = eventRepository.query(queryBuilder);
        List<ListenableActionFuture<DeleteResponse>> deleteResponses = new ArrayList<>();
        for (Event event : qualificationEvents) {
            QualificationResult qualificationResult = transform(event);
            String testSpecName = event.getTestSpecificationName();
            BaseTestSpecification testSpecification = testSpecificationRepository.getById(testSpecName);
            // An event whose specification is not found is neither imported nor deleted, so it
            // stays in the event store.
            if (testSpecification == null) {
                LOG.warn("QualificationEvent {} refers to test specification with id {}. This specification is not know in the JCR. Not importing", event, testSpecName);
                continue;
            }
            String testSpecId = testSpecification.getId();
            // The result id joins the specification id and the run id with '/', e.g. spec id
            // "specs/login" and run id "r42" give "specs/login/r42".
            qualificationResult.setId(testSpecId + "/" + event.getTestRunId());
            testSpecificationRepository.addQualificationResult(qualificationResult);
            ListenableActionFuture<DeleteResponse> delete = eventRepository.delete(QUALIFICATION_COMPUTED, event.getId());
            deleteResponses.add(delete);
        }
        // Blocks on each pending delete; actionGet rethrows a failed delete as an exception, which
        // then escapes doUpgrade.
        for (ListenableActionFuture<DeleteResponse> response : deleteResponses) {
            response.actionGet();
        }
        return true;
    }

    private QualificationResult transform(Event event) {
        QualificationResult qualificationResult = new QualificationResult();
        qualificationResult.setTime(event.getTimestampAsDate());
        // The cast and unboxing require a Boolean here, and an absent key throws
        // NullPointerException; true maps to PASSED and false to FAILED.
        if ((Boolean) event.get(QUALIFICATION)) {
            qualificationResult.setResult(QualificationResult.Result.PASSED);
        } else {
            qualificationResult.setResult(QualificationResult.Result.FAILED);
        }
        // A failure reason is recorded whenever the event carries one, even for a PASSED result.
        String failureReason = (String) event.get(QUALIFICATION_FAILURE_REASON);
        if (failureReason != null) {
            qualificationResult.addFailureReason(failureReason);
        }
        return qualificationResult;
    }
}
