/*
 * Checks the default functional and performance qualifications on runs built from events.
 * qualify() looks up the qualifier for a type, feeds it an importStarted event and then the given
 * results in order, and reads the outcome. The functional qualifier passes a run only when every
 * result passed; otherwise its reason gives the failed and total counts. The performance qualifier
 * fails a run when a result has not-ok requests.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.xltest.domain.QualificationResult.Result;
import com.torrotro.xltest.repository.TestRunsRepository;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DefaultQualifiersTest {

    private static final UUID RUN_ID = UUID.randomUUID();

    @BeforeClass
    public static void boot() {
        // The local type system is booted once for the whole class, before any test runs.
        LocalBooter.boot();
    }

    @Test
    public void functionalQualifierPassesARunOnlyWhenAllItsResultsPassed() {
        String type = BaseTestSpecification.DEFAULT_FUNCTIONAL_TEST_QUALIFIER;
        assertEquals(Result.PASSED, qualify(type, functionalResult("PASSED"), functionalResult("PASSED")).getResult());

        QualificationResult failed = qualify(type, functionalResult("PASSED"), functionalResult("FAILED"));
        assertEquals(Result.FAILED, failed.getResult());
        // One of the two results failed, which gives "1 of 2 tests failed".
        assertEquals("1 of 2 tests failed", failed.getFailureReason());

        // With only the importStarted event and no results, the qualifier still gives a failure
        // reason.
        assertEquals("No functional test results found", qualify(type).getFailureReason());
    }

    @Test
    public void performanceQualifierFailsARunWithFailedRequests() {
        String type = BaseTestSpecification.DEFAULT_PERFORMANCE_TEST_QUALIFIER;
        assertEquals(Result.PASSED, qualify(type, performanceResult(0)).getResult());

        // The first result has 0 failed requests and the second has 3; the reason reports 3.
        QualificationResult failed = qualify(type, performanceResult(0), performanceResult(3));
        assertEquals(Result.FAILED, failed.getResult());
        assertEquals("3 requests failed", failed.getFailureReason());
    }

    private static QualificationResult qualify(String qualificationType, Event... results) {
        Qualifier qualifier = Qualification.getQualificationFor(qualificationType).getQualifier(RUN_ID, testRunsRepository());
        // Every event uses RUN_ID, so all of them belong to the same run; the start event has the
        // name "spec" and last-modified 1000.
        qualifier.update(Event.createImportStartedEvent(RUN_ID, "spec", 1000L));
        for (Event result : results) {
            qualifier.update(result);
        }
        return qualifier.getQualificationResult();
    }

    private static Event functionalResult(String result) {
        return new Event(RUN_ID, Event.FUNCTIONAL_RESULT, Event.props("result", result));
    }

    private static Event performanceResult(long failedRequests) {
        // Each performance result has 10 requests, and failedRequests of them are not ok.
        return Event.withRunId(RUN_ID, Event.PERFORMANCE_RESULT).setTotalNumberOfRequests(10).setTotalNumberOfNotOkRequests(failedRequests);
    }

    /** Only refreshIndex is called by the qualifier. */
    private static TestRunsRepository testRunsRepository() {
        // A dynamic proxy answers every call with null; a method with a primitive return type
        // would throw NullPointerException when it gets that null.
        return (TestRunsRepository) Proxy.newProxyInstance(DefaultQualifiersTest.class.getClassLoader(), new Class<?>[]{TestRunsRepository.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
    }
}
