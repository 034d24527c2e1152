/*
 * Checks single events and whole runs, throwing InvalidEventException for a bad event and
 * InvalidRunException for a bad set. validateRun passes each event through validateEvent and
 * requires every event to share the first event's test specification and run id. It applies a
 * per-type check, and only after the loop does it check the counts: one import-started, one
 * import-finished, and results of exactly one kind. All methods are static and keep no state.
 */
package com.torrotro.xlt.plugin.api.testrun;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import static com.torrotro.xlt.plugin.api.testrun.Event.*;

/**
 * This class validates events. It should be used to validate one run at a time.
 * Errors are thrown as {@link InvalidEventException } or {@link InvalidRunException }
 */
public final class EventValidator {

    /**
     * The set of event types we process
     */
    private static final Set<String> VALID_EVENT_TYPES = ImmutableSet.of(
            TYPE_IMPORT_FINISHED, TYPE_IMPORT_STARTED,
            TYPE_PERFORMANCE_RESULT, TYPE_FUNCTIONAL_RESULT);

    /**
     * The keys we use internally
     */
    private static final Set<String> OUR_KEYS = ImmutableSet.of(
            ID, RUN_ID, CREATED_AT, TYPE, TEST_SPECIFICATION, TESTED_AT,
            TAGS,
            RUN_KEY,
            EXECUTION_STARTED, EXECUTION_FINISHED,
            TYPE_IMPORT_STARTED, TYPE_IMPORT_FINISHED, TYPE_FUNCTIONAL_RESULT, TYPE_PERFORMANCE_RESULT, TYPE_UNKNOWN,
            CHILD_RUN_ID, CHILD_FINISHED, CHILD_STARTED,
            DURATION, RESULT, FIRST_ERROR, HIERARCHY,
            NUMBER_OF_REQUESTS_TOTAL, NUMBER_OF_REQUESTS_OK, NUMBER_OF_REQUESTS_KO
    );

    private static final int NAME_MAX_LENGTH = 256;

    /**
     * Holds only static methods; the private constructor prevents instances.
     */
    private EventValidator() {
    }

    /**
     * Checks the list of events for correct and legal values.
     *
     * @param events - a collection of events for one run
     */
    static public void validateRun(List<Event> events) {
        // An empty run returns at once, so it never reaches the count rules below.
        if (events.isEmpty()) {
            return;
        }

        // Overwritten by the first event before any comparison is made.
        String testSpec = "";

        String runId = null;
        boolean firstEvent = true;

        int importStarted = 0;
        int importFinished = 0;

        int functionalResult = 0;
        int performanceResult = 0;

        // Each event is fully validated before the run-level checks. For example, a run whose
        // second import-started event lacks @runId fails on the missing key, not on the duplicate
        // count.
        for (Event e : events) {
            validateEvent(e);
            // The first event fixes the reference values. validateEvent has already ensured both
            // are present Strings, so the equals calls below never see null.
            if (firstEvent) {
                testSpec = e.getTestSpecificationName();
                runId = e.getTestRunId();
                firstEvent = false;
            } else {
                if (!e.getTestSpecificationName().equals(testSpec)) {
                    throw new InvalidEventException(e, String.format("event['%s'] was not equal for all events", TEST_SPECIFICATION));
                }
                if (!e.getTestRunId().equals(runId)) {
                    throw new InvalidEventException(e, String.format("event['%s'] was not equal for all events", RUN_ID));
                }
            }

            // @type is known to be present here. The switch rejects all other types;
            // VALID_EVENT_TYPES is only quoted in the error message.
            switch (e.getType()) {
                case TYPE_IMPORT_STARTED:
                    importStarted++;
                    break;
                case TYPE_IMPORT_FINISHED:
                    importFinished++;
                    checkImportFinished(e);
                    break;
                case TYPE_FUNCTIONAL_RESULT:
                    functionalResult++;
                    checkFunctionalResult(e);
                    break;
                case TYPE_PERFORMANCE_RESULT:
                    performanceResult++;
                    checkPerformanceResult(e);
                    break;
                default:
                    throw new InvalidEventException(e, String.format("event['%s'] should be one of %s (got '%s')", TYPE, VALID_EVENT_TYPES, e.getType()));
            }

        }

        // The counts are checked in this order. [importStarted, importFinished] passes the first
        // two checks and fails on having no result, while a run with both a functional and a
        // performance result fails the last one.
        if (importStarted != 1) {
            throw new InvalidRunException(events, String.format("Event set contained %s import-started events, while exactly 1 is allowed", importStarted));
        }

        if (importFinished != 1) {
            throw new InvalidRunException(events, String.format("Event set contained %s import-finished events, while exactly 1 is allowed", importFinished));
        }

        if (functionalResult == 0 && performanceResult == 0) {
            throw new InvalidRunException(events, "Event set did not contain a functional or performance result");
        }

        if (functionalResult != 0 && performanceResult != 0) {
            throw new InvalidRunException(events, "Event set contained both functional and performance results");
        }
    }

    private static void checkImportFinished(Event e) {
        // Only presence is required; @duration of any type is accepted here.
        checkPresent(e, DURATION);
    }

    /**
     * Checks whether the given even is valid or otherwise throws an {@link InvalidEventException}
     *
     * @param e -event to check for validity
     * @return the checked and un-tampered event
     */
    static public Event validateEvent(Event e) {

        // Reserved keys are checked first, then presence. The type checks that follow skip absent
        // values, so they only enforce a type because presence came first. @createdAt must be a
        // Long, so an Integer timestamp is rejected even though getCreatedAt would read it.
        checkProperties(e);
        checkPresent(e, TYPE);
        checkPresent(e, TEST_SPECIFICATION);
        checkPresent(e, RUN_ID);
        checkPresent(e, CREATED_AT);
        checkValidType(e, TEST_SPECIFICATION, String.class);
        checkValidType(e, RUN_ID, String.class);
        checkValidType(e, CREATED_AT, Long.class);

        // Any creation time later than the validator's own clock is rejected, so events stamped by
        // a clock running ahead fail.
        if (e.getCreatedAt() > System.currentTimeMillis()) {
            throw new InvalidEventException(e, String.format("event['%s'] is in the future", CREATED_AT));
        }

        return e;
    }

    private static void checkProperties(Event e) {
        // Only keys beginning with @ are restricted; every other key passes whatever its name.
        for (String key : e.getProperties().keySet()) {
            if (key.startsWith("@")) {
                if (!OUR_KEYS.contains(key)) {
                    throw new InvalidEventException(e, String.format("event contained a custom property starting with @ (%s). This is not valid.", key));
                }
            }
        }
    }

    private static void checkFunctionalResult(Event e) {
        // @result must be a non-blank String. @duration is optional here because the type and sign
        // checks skip a missing value, but if present it must be a Number of at least zero.
        // @hierarchy must be present, a Collection and non-empty.
        checkHasText(e, RESULT);
        checkValidType(e, DURATION, Number.class);
        checkNotNegative(e, DURATION);
        checkPresent(e, HIERARCHY);
        checkValidType(e, HIERARCHY, Collection.class);
        checkListHasContent(e, HIERARCHY);
    }

    private static void checkPerformanceResult(Event e) {
        // These three values are required and must be non-negative Numbers; numberOfRequests.total
        // is not checked.
        checkPresent(e, NUMBER_OF_REQUESTS_KO);
        checkPresent(e, NUMBER_OF_REQUESTS_OK);
        checkPresent(e, MEAN_RESPONSE_TIME_TOTAL);
        checkValidType(e, NUMBER_OF_REQUESTS_KO, Number.class);
        checkNotNegative(e, NUMBER_OF_REQUESTS_KO);
        checkValidType(e, NUMBER_OF_REQUESTS_OK, Number.class);
        checkNotNegative(e, NUMBER_OF_REQUESTS_OK);
        checkValidType(e, MEAN_RESPONSE_TIME_TOTAL, Number.class);
        checkNotNegative(e, MEAN_RESPONSE_TIME_TOTAL);
    }

    private static void checkLength(Event e, String property, int maxLength) {
        if (e.getProperties().get(property) == null) {
            return;
        }
        if (e.getProperties().get(property).toString().length() > maxLength) {
            throw new InvalidEventException(e, String.format("event['%s'] is longer than %s characters", property, maxLength));
        }
    }

    private static void checkHasText(Event e, String property) {
        // Presence and the String check run first, so checkStringContent always sees a non-null
        // String; "  " fails as having no text.
        checkPresent(e, property);
        checkValidType(e, property, String.class);
        checkStringContent(e, property);
    }
    
    private static void checkListHasContent(Event event, String property){
        List l = event.get(property);
        // An absent list passes here; whether it is required comes from a separate checkPresent.
        if(l == null) return;
        if(l.isEmpty()){
            throw new InvalidEventException(event, String.format("event['%s'] list has no content", property));
        }
    }

    private static void checkStringContent(Event e, String property) {
        if (e.getProperties().get(property).toString().trim().isEmpty()) {
            throw new InvalidEventException(e, String.format("event['%s'] has no text", property));
        }
    }

    private static void checkPresent(Event e, String property) {
        Preconditions.checkNotNull(property);
        Object value = e.getProperties().get(property);
        // A key mapped to null counts as absent, the same as a missing key.
        if (value != null) {
            return;
        }
        throw new InvalidEventException(e, String.format("event['%s'] is not present", property));
    }

    private static void checkValidType(Event e, String property, Class clazz) {
        Object value = e.getProperties().get(property);
        // Absent values pass, so required keys need a checkPresent before this.
        if (value == null) {
            return;
        }
        // isInstance accepts subclasses, so Number admits Integer, Long and Double alike.
        if (clazz.isInstance(value)) {
            return;
        }
        throw new InvalidEventException(e, String.format("event['%s'] should be of type %s", property, clazz));
    }

    private static void checkNotNegative(Event e, String property) {
        // Callers run checkValidType with Number first, so this cast only sees a Number or null.
        Number value = (Number) e.getProperties().get(property);
        if (value == null) {
            return;
        }
        // longValue truncates toward zero, so -0.5 becomes 0 and passes while -1.5 fails.
        if (value.longValue() < 0) {
            throw new InvalidEventException(e, String.format("event['%s'] was negative", property));
        }
    }
}
