/*
 * Reads a Cucumber JSON report from an Overthere file, parses it into a list of feature maps, and
 * sends one "functionalResult" event for each scenario in each feature. These events come between
 * an "importStarted" event and an "importFinished" event. Each scenario's duration is its step
 * durations summed and turned from nanoseconds into milliseconds. Those durations add up per
 * feature, then across features, to give the total reported at finish. A scenario passes only if
 * every step status is "passed", and its tags are the feature's tags followed by its own.
 */
package com.torrotro.xltest.cucumber;

import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.ImportException;
import com.torrotro.xltest.domain.ImportFailedException;
import com.torrotro.xltest.domain.Importable;
import com.torrotro.xltest.domain.NothingToImportException;
import com.torrotro.xltest.importers.ImporterUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CucumberReportJsonImporter implements Importable {

    private static final Logger LOG = LoggerFactory.getLogger(CucumberReportJsonImporter.class);
    private final OverthereFile cucumberReportJsonFile;

    public CucumberReportJsonImporter(OverthereFile file) {
        cucumberReportJsonFile = file;
    }

    @Override
    public void doImport(UUID testRunId, EventHandler eventHandler) throws ImportException {
        // The file's last-modified time is sent as the start value, and getTimestamp returns the
        // same value.
        final long started = cucumberReportJsonFile.lastModified();
        ImporterUtil.sendEvent(eventHandler, testRunId, "importStarted", Event.props("lastModified", started, "fileName", cucumberReportJsonFile.getPath()));
        int totalDuration = 0;
        try {
            List<Object> features;
            // The stream is closed before the features are walked. An IO failure, or a top-level
            // JSON value that is not an array, becomes NothingToImportException.
            try (InputStream fis = cucumberReportJsonFile.getInputStream()) {
                @SuppressWarnings("unchecked")
                List<Object> parsed = (List<Object>) JsonProviderFactory.createProvider().parse(fis);
                features = parsed;
            } catch (IOException | ClassCastException e) {
                throw new NothingToImportException("Could not process file " + cucumberReportJsonFile, e);
            }
            // A feature entry that is not an object, or a field of an unexpected type, raises
            // ClassCastException here, which becomes ImportFailedException rather than
            // NothingToImportException.
            try {
                for (Object o : features) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> feature = (Map<String, Object>) o;
                    totalDuration += tellAboutFeature(feature, testRunId, eventHandler);
                }
            } catch (ClassCastException e) {
                throw new ImportFailedException("Could not process file " + cucumberReportJsonFile, e);
            }
        } finally {
            // This runs even when an exception escapes, so the handler still gets the finish
            // event, but the duration then covers only the features processed before the failure.
            ImporterUtil.sendEvent(eventHandler, testRunId, "importFinished", Event.props("duration", totalDuration));
        }
        LOG.info("Generated start / finish event for file: " + cucumberReportJsonFile.getPath());
    }

    private int tellAboutFeature(Map<String, Object> feature, UUID testRunId, EventHandler eventHandler) throws ImportException {
        String featureId = JsonPath.read(feature, "id");
        String featureName = JsonPath.read(feature, "name");
        List<String> featureTags = readTags(feature);
        List<Map<String,Object>> scenarios;
        try {
            // Only elements of type 'scenario' are kept. If the path is invalid, the feature
            // yields no events and adds 0 to the total.
            scenarios = JsonPath.read(feature, "elements[?(@.type == 'scenario')]");
        } catch (InvalidPathException e) {
            scenarios = Collections.emptyList();
        }

        int totalDurationInMillis = 0;
        for (Map<String, Object> scenario : scenarios) {
            int duration = scenarioDuration(scenario);
            final String scenarioResult = scenarioResult(scenario);
            // The name joins feature name, scenario name and line with semicolons, e.g.
            // "Login;Valid user;12".
            Event event = new Event(testRunId, "functionalResult",
                    Event.props("result", scenarioResult, "duration", duration, "featureId", featureId, "id", JsonPath.read(scenario, "id"),
                            "name", featureName + ";" + JsonPath.read(scenario, "name") + ";" + JsonPath.read(scenario, "line"),
                            "steps", JsonPath.read(scenario, "steps"), "tags", scenarioTags(scenario, featureTags)));
            ImporterUtil.sendEvent(eventHandler, event);
            totalDurationInMillis += duration;
        }
        return totalDurationInMillis;
    }

    private List<String> readTags(Map<String, Object> jsonResult) {
        try {
            return JsonPath.read(jsonResult, "$.tags[*].name");
        } catch (InvalidPathException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Any status other than "passed", such as "skipped", fails the scenario. An empty steps array
     * gives PASSED.
     */
    private String scenarioResult(Map<String, Object> scenario) {
        List<String> statuses = JsonPath.read(scenario, "$.steps[*].result.status");
        for (String status : statuses) {
            if (!"passed".equals(status)) {
                return "FAILED";
            }
        }
        return "PASSED";
    }

    private int scenarioDuration(Map<String, Object> scenario) {
        List<Number> durations = JsonPath.read(scenario, "$.steps[*].result.duration");
        // The sum is kept in a long so nanosecond totals do not overflow before division. For
        // example, 1,500,000 ns and 2,700,000 ns add to 4,200,000 ns, which truncates to 4 ms.
        long sum = 0;
        for (Number duration : durations) {
            sum += duration.longValue();
        }
        // step durations are in nanoseconds; convert to milliseconds
        return (int) (sum / (1000 * 1000));
    }

    private List<String> scenarioTags(Map<String, Object> scenario, List<String> featureTags) {
        // The feature tags are copied, so adding the scenario's tags leaves the shared feature
        // list unchanged. Duplicate tags are kept.
        List<String> result = new ArrayList<>(featureTags);
        result.addAll(readTags(scenario));
        return result;
    }

    @Override
    public long getTimestamp() {
        return cucumberReportJsonFile.lastModified();
    }
}
