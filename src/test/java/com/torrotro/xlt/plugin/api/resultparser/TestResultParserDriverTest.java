/*
 * Feeds two small result files through the parser driver, using a parser that turns each
 * comma-separated line into a functional result event. It then checks that the driver returns one
 * valid run per file, gives each run its own id and stamps the specification name.
 */
package com.torrotro.xlt.plugin.api.resultparser;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlt.plugin.api.testrun.Event;
import com.torrotro.xlt.plugin.api.testrun.EventValidator;
import com.torrotro.xltest.utils.OverthereFileComparator;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class TestResultParserDriverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A parser of files with one "test,result" line per test; each file is one run.
     */
    public static final TestResultParser LINE_PARSER = new TestResultParser() {
        // For each file, in the order given, builds one run: a start event dated by the file's
        // modification time, one result event per line with the first field as the test name and
        // the second as the result, then a finished event.
        public List<List<Event>> generateEventsFromFiles(List<OverthereFile> files) throws ImportException {
            List<List<Event>> runs = Lists.newArrayList();
            for (OverthereFile file : files) {
                List<Event> run = Lists.newArrayList(Event.createImportStartedEvent(file.lastModified()));
                try {
                    for (String line : CharStreams.readLines(new InputStreamReader(file.getInputStream(), Charsets.UTF_8))) {
                        String[] testAndResult = line.split(",");
                        run.add(Event.create(Event.TYPE_FUNCTIONAL_RESULT, Event.HIERARCHY, Arrays.asList(testAndResult[0]), Event.RESULT, testAndResult[1]));
                    }
                } catch (IOException e) {
                    // Read failures become the parser API's import failure, naming the file.
                    throw new ImportFailedException("Cannot read " + file + ": " + e.getMessage());
                }
                run.add(Event.createImportFinishedEvent(0));
                runs.add(run);
            }
            return runs;
        }
    };

    @Test
    public void eachRunOfTheParserGetsItsOwnRunIdAndTheSpecificationName() throws Exception {
        // The comparator sets the order in which the driver sees the files.
        TreeSet<OverthereFile> files = new TreeSet<OverthereFile>(new OverthereFileComparator());
        for (String name : new String[]{"monday.txt", "tuesday.txt"}) {
            File file = folder.newFile(name);
            // Two lines per file give four events per run: start, two results, finished.
            Files.write("login,PASSED\nsearch,FAILED\n", file, Charsets.UTF_8);
            files.add(LocalFile.valueOf(file));
        }

        List<List<Event>> runs = new TestResultParserDriver(LINE_PARSER).run(files, "shop");

        assertEquals(2, runs.size());
        // Both runs come from one driver call, yet their first events carry different run ids.
        assertNotEquals(runs.get(0).get(0).getTestRunId(), runs.get(1).get(0).getTestRunId());
        for (List<Event> run : runs) {
            assertEquals(4, run.size());
            EventValidator.validateRun(run);
            // Index 3 is the finished event, which carries the name passed to run.
            assertEquals("shop", run.get(3).getTestSpecificationName());
        }
    }
}
