/*
 * Checks that validation refuses a run containing an event with a custom property key starting
 * with @, and that the exception reports that event and the key.
 */
package com.torrotro.xlt.plugin.api.testrun;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class EventValidatorTest {

    private static Event event(Event event) {
        // Gives every event of the run a specification name and run id, leaving the @ key as what
        // the test is about.
        return event.setTestSpecificationName("shop").setTestRunId("run-1");
    }

    @Test
    public void aRunWithAnEventThatUsesAKeyOfOursForItsOwnDataIsRefused() {
        Event bad = event(Event.create(Event.TYPE_FUNCTIONAL_RESULT, Event.HIERARCHY, Arrays.asList("login"), Event.RESULT, "PASSED", "@browser", "firefox"));
        List<Event> run = Arrays.asList(event(Event.createImportStartedEvent()), bad, event(Event.createImportFinishedEvent(12)));
        try {
            EventValidator.validateRun(run);
            fail("@browser is not a key of the event format");
        } catch (InvalidEventException expected) {
            assertSame(bad, expected.getEvent());
            assertEquals("event contained a custom property starting with @ (@browser). This is not valid.", expected.getMessage());
        }
    }
}
