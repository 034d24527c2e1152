/*
 * Imports one Gatling run from its report directory. The constructor streams simulation.log once,
 * taking the run's start time and simulation name from the first line and its end time from the
 * last. constructPerformanceResultsSummary later combines those times with figures read from
 * js/global_stats.json through JsonParser into a PerformanceResultsSummary. The simulation name is
 * added to the import-started event, and the start time also serves as the importer's timestamp.
 * I/O failures in the constructor and I/O or runtime failures while building the summary are
 * rethrown as ImportFailedException.
 */
package com.torrotro.xltest.gatling;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.ImportFailedException;
import com.torrotro.xltest.domain.PerformanceResultsSummary;
import com.torrotro.xltest.importers.AbstractPerformanceSummaryResultsImporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GatlingSimulationLogImporter extends AbstractPerformanceSummaryResultsImporter {
    private OverthereFile gatlingReportDir;
    private OverthereFile simulationLogFile;
    private String lastLine;
    private String firstLine;
    private long startTime;
    private long endTime;
    private String simulationName;

    /**
     * Reads the whole log when the importer is built, so an I/O error fails construction with
     * ImportFailedException, and the times and name stay fixed for the object's lifetime.
     */
    public GatlingSimulationLogImporter(OverthereFile gatlingReportDir) throws ImportFailedException {
        this.gatlingReportDir = gatlingReportDir;
        this.simulationLogFile = gatlingReportDir.getFile("simulation.log");
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(simulationLogFile.getInputStream(), StandardCharsets.UTF_8))) {
            firstLine = bufferedReader.readLine();
            startTime = Line.parseLine(firstLine).getStartTime();
            simulationName = Line.parseLine(firstLine).getSimulationName();
            String line;
            // Only the most recent line is kept, so memory stays constant however long the log is.
            // The loop starts after the first line, which has already been read.
            while ((line = bufferedReader.readLine()) != null) {
                lastLine = line;
            }
            endTime = Line.parseLine(lastLine).getEndTime();
        } catch (IOException e) {
            throw new ImportFailedException(e);
        }
    }

    @Override
    public Event createImportStartedEvent(UUID testRunId) {
        // Adds the simulation name taken from the log's first line to the event built by the base
        // class.
        return super.createImportStartedEvent(testRunId).setSimulationName(simulationName);
    }

    public long getTimestamp() {
        return startTime;
    }

    OverthereFile getGatlingReportDir() {
        return gatlingReportDir;
    }

    public String getImportablePath() {
        return simulationLogFile.getPath();
    }

    public PerformanceResultsSummary constructPerformanceResultsSummary() throws ImportFailedException {
        try {
            // Built with java.io.File from the OverthereFile's path, so the report directory must
            // be reachable on the local file system for this lookup.
            File jsonReport = new File(gatlingReportDir.getPath() + File.separator + "js" + File.separator + "global_stats.json");
            if (!jsonReport.exists()) throw new FileNotFoundException(jsonReport.getAbsolutePath());
            final JsonParser parser = new JsonParser();

            // The JSON file is decoded with the platform default charset, whereas simulation.log
            // is read as UTF-8.
            parser.parse(com.google.common.io.Files.toString(jsonReport, Charset.defaultCharset()));

            final PerformanceResultsSummary performanceResultsSummary = new PerformanceResultsSummary();

            performanceResultsSummary.setEarliestTimestamp(startTime);
            performanceResultsSummary.setLatestTimestamp(endTime);
            // Each value is looked up by a dotted JsonPath such as "numberOfRequests.total" and
            // cast to Integer. A missing path or a non-integer value raises a runtime exception,
            // which the catch below wraps.
            performanceResultsSummary.setTotalNumberOfRequests((Integer) parser.getValue("numberOfRequests.total"));
            performanceResultsSummary.setTotalNumberOfOkRequests((Integer) parser.getValue("numberOfRequests.ok"));
            performanceResultsSummary.setTotalNumberOfNotOkRequests((Integer) parser.getValue("numberOfRequests.ko"));
            performanceResultsSummary.setMinResponseTime((Integer) parser.getValue("minResponseTime.total"));
            performanceResultsSummary.setMinResponseTimeOk((Integer) parser.getValue("minResponseTime.ok"));
            performanceResultsSummary.setMinResponseTimeNotOk((Integer) parser.getValue("minResponseTime.ko"));
            performanceResultsSummary.setMaxResponseTime((Integer) parser.getValue("maxResponseTime.total"));
            performanceResultsSummary.setMaxResponseTimeOk((Integer) parser.getValue("maxResponseTime.ok"));
            performanceResultsSummary.setMaxResponseTimeNotOk((Integer) parser.getValue("maxResponseTime.ko"));
            performanceResultsSummary.setMeanResponseTime((Integer) parser.getValue("meanResponseTime.total"));
            performanceResultsSummary.setMeanResponseTimeOk((Integer) parser.getValue("meanResponseTime.ok"));
            performanceResultsSummary.setMeanResponseTimeNotOk((Integer) parser.getValue("meanResponseTime.ko"));
            performanceResultsSummary.setStandardDeviation((Integer) parser.getValue("standardDeviation.total"));
            performanceResultsSummary.setStandardDeviationOk((Integer) parser.getValue("standardDeviation.ok"));
            performanceResultsSummary.setStandardDeviationNotOk((Integer) parser.getValue("standardDeviation.ko"));

            // Holds figures that have no dedicated setter. Each key keeps its JSON path, for
            // example "percentiles1.ok" or "group2.count".
            final Map<String, Object> otherProperties = new HashMap<>();

            parsePercentilesAndPutOnMap(parser, otherProperties, "percentiles1");
            parsePercentilesAndPutOnMap(parser, otherProperties, "percentiles2");
            parseGroupAndPutOnMap(parser, otherProperties, "group1");
            parseGroupAndPutOnMap(parser, otherProperties, "group2");
            parseGroupAndPutOnMap(parser, otherProperties, "group3");
            parseGroupAndPutOnMap(parser, otherProperties, "group4");

            performanceResultsSummary.setOtherProperties(otherProperties);

            return performanceResultsSummary;

        } catch (RuntimeException | IOException e) {
            throw new ImportFailedException(e);
        }
    }

    /**
     * For key "percentiles1" this stores percentiles1.total, percentiles1.ok and percentiles1.ko,
     * each read as an Integer.
     */
    private void parsePercentilesAndPutOnMap(JsonParser parser, Map<String, Object> otherProperties, String key) {
        otherProperties.put(key + ".total", (Integer) parser.getValue(key + ".total"));
        otherProperties.put(key + ".ok", (Integer) parser.getValue(key + ".ok"));
        otherProperties.put(key + ".ko", (Integer) parser.getValue(key + ".ko"));
    }

    /**
     * Copies a group's name as a String and its count and percentage as Integers, under keys such
     * as "group3.name".
     */
    private void parseGroupAndPutOnMap(JsonParser parser, Map<String, Object> otherProperties, String key) {
        otherProperties.put(key + ".name", (String) parser.getValue(key + ".name"));
        otherProperties.put(key + ".count", (Integer) parser.getValue(key + ".count"));
        otherProperties.put(key + ".percentage", (Integer) parser.getValue(key + ".percentage"));
    }
}
