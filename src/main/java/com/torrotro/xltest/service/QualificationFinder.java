package com.torrotro.xltest.service;

import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.domain.TestSpecificationSet;
import com.torrotro.xltest.repository.TestRunsRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the qualification of test specifications from the qualificationComputed events of their
 * runs.
 */
@Component
public class QualificationFinder {

    private final TestRunsRepository testRunsRepository;

    @Autowired
    public QualificationFinder(TestRunsRepository testRunsRepository) {
        this.testRunsRepository = testRunsRepository;
    }

    /**
     * The latest qualification whose event has every given property value (testSpecification among
     * them), at the time it was computed; NOT_FOUND when there is none.
     */
    public QualificationResult getFilteredResult(Map<String, String> query) {
        Event event = testRunsRepository.getLatestEventWithProperties(query);
        if (event == null) {
            return QualificationResult.notFound();
        }
        QualificationResult result = QualificationResult.fromEvent(event);
        return new QualificationResult(result.getResult(), new DateTime(event.getTimestamp()), result.getFailureReason());
    }

    /**
     * The results of a set's members merged: FAILED when one failed, NOT_FOUND when one has none,
     * else PASSED. No members give NOT_FOUND.
     */
    public QualificationResult getQualificationResult(List<QualificationResult> results) {
        if (results.isEmpty()) {
            return QualificationResult.notFound();
        }
        QualificationResult merged = results.get(0);
        for (QualificationResult result : results.subList(1, results.size())) {
            merged = QualificationResult.merge(merged, result);
        }
        return merged;
    }

    /**
     * The latest qualification of a specification; a set's is that of its members.
     */
    public QualificationResult getQualification(BaseTestSpecification testSpecification) {
        if (testSpecification instanceof TestSpecificationSet) {
            List<QualificationResult> results = new ArrayList<QualificationResult>();
            for (BaseTestSpecification member : ((TestSpecificationSet) testSpecification).getTestSpecifications()) {
                results.add(getQualification(member));
            }
            return getQualificationResult(results);
        }
        return getFilteredResult(Collections.singletonMap(Event.TEST_SPECIFICATION, testSpecification.getName()));
    }
}
