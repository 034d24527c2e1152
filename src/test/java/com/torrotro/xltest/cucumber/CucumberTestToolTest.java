/*
 * Tests the Cucumber tool's import against files in a temporary folder. The handler adds every
 * event it receives to a list, and types() turns that list into the ordered event types the tests
 * compare. The first test lets the tool's default search pattern choose the newest report among
 * several files and imports it. The second test imports an empty file directly and expects an
 * exception, and it still expects the start and finish events.
 */
package com.torrotro.xltest.cucumber;

import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.Importable;
import com.torrotro.xltest.domain.NothingToImportException;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CucumberTestToolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CucumberTestTool tool = new CucumberTestTool();
    private final List<Event> events = new ArrayList<Event>();
    private final EventHandler handler = new EventHandler() {
        @Override
        public void onReceive(Event event) {
            events.add(event);
        }
    };

    @Test
    public void importsEachScenarioOfTheNewestReportAsAFunctionalResult() throws Exception {
        // The folder "target/cucumber" is created under the temporary root; the search starts at
        // the root, so the pattern has to reach files in subfolders.
        File reports = folder.newFolder("target", "cucumber");
        File older = new File(reports, "older.json");
        Files.write("[]".getBytes(), older);
        // Setting older.json back to 1000 ms makes cucumber.json, written next, the newer file;
        // the assertion on the first event's file name checks that it was chosen.
        older.setLastModified(1000);
        Files.write(Resources.toByteArray(Resources.getResource("results/cucumber/cucumber.json")), new File(reports, "cucumber.json"));
        // A file that is not json sits beside the reports, and the import must not pick it.
        Files.write("not a report".getBytes(), new File(reports, "notes.txt"));

        Importable importable = tool.findLatestImportable(LocalFile.valueOf(folder.getRoot()), new FileMatcher(tool.getDefaultSearchPattern()));
        importable.doImport(UUID.randomUUID(), handler);

        // The resource report holds two scenarios, so two functionalResult events come between the
        // start and finish events.
        assertEquals(Arrays.asList("importStarted", "functionalResult", "functionalResult", "importFinished"), types());
        assertTrue(events.get(0).getFileName().endsWith("cucumber.json"));
        assertEquals("PASSED", events.get(1).get("result"));
        assertEquals("Login;Valid password;6", events.get(1).getName());
        assertEquals(1750, events.get(1).getDuration());
        assertEquals(Arrays.asList("@smoke"), events.get(1).getTags());
        assertEquals("FAILED", events.get(2).get("result"));
        assertEquals(Arrays.asList("@smoke", "@security"), events.get(2).getTags());
        assertEquals(1753, events.get(3).getDuration());
    }

    @Test
    public void anEmptyReportHasNothingToImportButItsImportIsFinished() throws Exception {
        File empty = folder.newFile("cucumber.json");
        try {
            // fail() is reached only if doImport returns normally instead of throwing.
            new CucumberReportJsonImporter(LocalFile.valueOf(empty)).doImport(UUID.randomUUID(), handler);
            fail();
        } catch (NothingToImportException expected) {
        }
        // The exception does not stop the importFinished event from being sent after
        // importStarted.
        assertEquals(Arrays.asList("importStarted", "importFinished"), types());
    }

    private List<String> types() {
        List<String> types = new ArrayList<String>();
        for (Event event : events) {
            types.add(event.getType());
        }
        return types;
    }
}
