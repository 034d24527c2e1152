package com.torrotro.xltest.jmeter;

import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.Importable;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class JMeterTestToolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final JMeterTestTool tool = new JMeterTestTool();
    private final List<Event> events = new ArrayList<Event>();
    private final EventHandler handler = new EventHandler() {
        @Override
        public void onReceive(Event event) {
            events.add(event);
        }
    };

    @Test
    public void summarizesTheHttpSamplesOfAJtlFile() throws Exception {
        Files.write(Resources.toByteArray(Resources.getResource("results/jmeter/results.jtl")), new File(folder.newFolder("run"), "results.jtl"));

        List<Importable> importables = tool.findImportables(LocalFile.valueOf(folder.getRoot()), new FileMatcher(tool.getDefaultSearchPattern()));
        assertEquals(1, importables.size());
        importables.get(0).doImport(UUID.randomUUID(), handler);

        Event result = events.get(1);
        assertEquals("performanceResult", result.getType());
        assertEquals(3, result.getTotalNumberOfRequests());
        assertEquals(3, result.getTotalNumberOfOkRequests());
        assertEquals(0, result.getTotalNumberOfNotOkRequests());
        assertEquals(100, result.getMinResponseTime());
        assertEquals(300, result.getMaxResponseTime());
        assertEquals(200, result.getMeanResponseTime());
        assertEquals(81.65, result.getStandardDeviation(), 0.01);
        assertEquals(0, result.getStandardDeviationNotOk(), 0);
        assertEquals(2000, events.get(2).getDuration());
    }

    @Test
    public void aTruncatedFileFailsTheImport() throws Exception {
        File jtl = folder.newFile("results.jtl");
        Files.write("<testResults version=\"1.2\"><httpSample t=\"1\" ts=\"2\" s=\"true\"/><httpSample t=".getBytes(), jtl);
        try {
            new JMeterXmlImporter(LocalFile.valueOf(jtl)).doImport(UUID.randomUUID(), handler);
            fail();
        } catch (JMeterImportFailedException expected) {
        }
        assertEquals("importFinished", events.get(1).getType());
        assertEquals("No performance result has be calculated", events.get(1).get("failureReason"));
    }
}
