/*
 * Reads a Cucumber JSON report from a remote file and turns it into events for one test run.
 * doImport sends an importStarted event and parses the whole file as a list of features.
 * tellAboutFeature then sends one functionalResult event per scenario, and doImport finishes with
 * an importFinished event carrying the sum of all scenario durations. Each scenario's result,
 * duration and tags are derived from its steps and tags through JsonPath queries.
 */
package com.torrotro.xltest.cucumber;

import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.Importable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the report file, so each doImport call reopens and rereads it.
 */
public class CucumberReportJsonImporter implements Importable {
    private static final Logger LOG = LoggerFactory.getLogger(CucumberReportJsonImporter.class.getName());
    private final OverthereFile cucumberReportJsonFile;

    public CucumberReportJsonImporter(OverthereFile cucumberReportJsonFile) {
        this.cucumberReportJsonFile = cucumberReportJsonFile;
    }

    @Override
    public void doImport(UUID testRunId, EventHandler eventHandler) throws Exception {
        // The file's last-modified time, not the import time, is what importStarted reports.
        long started = cucumberReportJsonFile.lastModified();
        eventHandler.onReceive(new Event(testRunId, "importStarted", Event.props("lastModified", started, "fileName", cucumberReportJsonFile.getPath())));

        List<Object> parse;
        try (InputStream fis = cucumberReportJsonFile.getInputStream()) {
            // The report's top level is taken to be an array of feature objects; because the cast
            // is unchecked, any other shape only fails once the loop below reads it.
            parse = (List<Object>) JsonProviderFactory.createProvider().parse(fis);
        }

        // Sums the per-feature totals returned by tellAboutFeature, in the units that
        // scenarioDuration reports.
        long totalDuration = 0l;
        for (Object feature : parse) {
            long duration = tellAboutFeature((Map<String, Object>) feature, testRunId, eventHandler);
            totalDuration += duration;
        }

        eventHandler.onReceive(new Event(testRunId, "importFinished", Event.props("duration", totalDuration)));
        LOG.info("Generated start / finish event for file: " + cucumberReportJsonFile.getPath());
    }

    private long tellAboutFeature(Map<String, Object> feature, UUID testRunId, EventHandler eventHandler) throws Exception {
        String featureId = JsonPath.read(feature, "id");
        String featureName = JsonPath.read(feature, "name");
        List<String> featureTags = readTags(feature);
        List<Map<String, Object>> scenarios;
        try {
            // Only elements whose type is 'scenario' are kept, so other element types are skipped.
            // A feature with no elements throws InvalidPathException, which is treated as having
            // no scenarios.
            scenarios = JsonPath.read(feature, "elements[?(@.type == 'scenario')]");
        } catch (InvalidPathException e) {
            scenarios= Collections.emptyList();
        }

        long totalDurationInMillis = 0l;
        for (Map<String, Object> scenario : scenarios) {
            long duration = scenarioDuration(scenario);
            String scenarioResult = scenarioResult(scenario);

            // The name joins the feature name, scenario name and line with semicolons, for example
            // "Login;Bad password;12". The id, name, line and steps reads have no fallback, so a
            // scenario missing any of them throws.
            Event event = new Event(testRunId, "functionalResult", Event.props("result", scenarioResult, "duration", duration, "featureId",
                    featureId, "id", JsonPath.read(scenario, "id"), "name", featureName + ";" + JsonPath.read(scenario, "name")
                            + ";" + JsonPath.read(scenario, "line"), "tags", scenarioTags(scenario, featureTags),
                            "steps", JsonPath.read(scenario, "steps"))
                   );
            eventHandler.onReceive(event);
            totalDurationInMillis += duration;
        }

        return totalDurationInMillis;
    }

    private List<String> readTags(Map<String, Object> feature) {
        List<String> featureTags;
        try {
            // A missing tags array throws InvalidPathException and becomes an empty list, so
            // untagged features and scenarios are accepted.
            featureTags = JsonPath.read(feature, "$.tags[*].name");
        } catch (InvalidPathException e){
            featureTags = Collections.emptyList();
        }
        return featureTags;
    }

    private String scenarioResult(Map<String, Object> scenario) {
        // Any status other than "passed" makes the scenario FAILED, so skipped or pending steps
        // fail it too; a scenario with no steps counts as PASSED.
        List<String> results = JsonPath.read(scenario, "$.steps[*].result.status");
        for (String result : results){
            if (!"passed".equals(result)){
                return "FAILED";
            }
        }
        return "PASSED";
    }


    private long scenarioDuration(Map<String, Object> scenario) {
        List<Number> durations = JsonPath.read(scenario, "$.steps[*].result.duration");
        long total = 0;
        for (Number duration : durations){
            total += duration.longValue();
        }
        // Step durations are summed, then divided by 1000000 with integer truncation; for example,
        // steps of 1500000 and 2600000 give 4100000, reported as 4.
        return total / 1000000;
    }

    private List<String> scenarioTags(Map<String, Object> scenario, List<String> featureTags) {
        // Copies the feature tags so that appending scenario tags leaves the shared feature list
        // unchanged. Duplicates are kept, so feature [@a] with scenario [@a,@b] gives [@a,@a,@b].
        List<String> tags = new ArrayList<>(featureTags);
        List<String> scenarioTags = readTags(scenario);
        tags.addAll(scenarioTags);
        return tags;
    }

}
