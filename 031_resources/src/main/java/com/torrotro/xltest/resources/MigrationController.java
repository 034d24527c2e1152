/*
 * Copies test data from an older ElasticSearch store, reached over HTTP at a caller-given host and
 * port, into the current event repository, and first writes a fixed set of report definitions into
 * the configuration repository. A GET on the resource checks that the old store answers, seeds the
 * report definitions, then runs the ElasticSearch migration. That migration first loads every
 * jobStatus record grouped by run id, creating test specifications and Jenkins hosts as it meets
 * them. It then uses that grouping to build run start, run finish and import events, and to attach
 * a test specification to each migrated result. A static flag refuses a second migration in the
 * same JVM.
 */
package com.torrotro.xltest.resources;

import com.google.common.collect.Lists;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.Report;
import com.torrotro.xltest.domain.TestSpecification;
import com.torrotro.xltest.service.EventRepository;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * This resource is the only way to start a migration of an old Xl Test DB (read from its old
 * ElasticSearch) to the current DB.
 *
 * It should not be used concurrently.
 *
 */
@Controller
@Path("/migrate")
@Produces(MediaType.APPLICATION_JSON)
@Consumes({MediaType.APPLICATION_JSON})
public class MigrationController {

    private static final Logger LOG = LoggerFactory.getLogger(MigrationController.class);

    // Parameter names copied by addParameters from the first jobStatus event of a run onto start,
    // finish and compensated finish events; a key is only copied when that event has it.
    private static final String[] propsToCopy = new String[]{
            "branch",
            "browser",
            "environment",
            "repositoryUrl",
            "suiteFilter",
            "suiteName",
            "webdriver"
    };

    // Target store for every migrated event: run start and finish, import, jobStatus and
    // functionalResult.
    private final EventRepository eventRepository;

    // Configuration store that receives the report definitions, test specifications and Jenkins
    // hosts through createOrUpdate.
    private final RepositoryService repository;

    // Static, so it is shared by every instance in the JVM and only goes back to false when the
    // server restarts.
    private static boolean alreadyMigrated = false;

    // Both collaborators are injected by Spring and kept for the life of the controller.
    @Autowired
    public MigrationController(final EventRepository eventRepository, RepositoryService repository) {
        this.eventRepository = eventRepository;
        this.repository = repository;
    }

    // Answers 200 with a plain feedback sentence in every handled case, including refusals; only
    // an exception escaping the migration turns into a 400 with no body.
    @GET
    @Path("/")
    public Response migrate(@Context final UriInfo uriInfo){
        String feedback = "";

        try {
            MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
            String host = null;
            // Only the first value of a repeated query parameter is used, so host=a&host=b targets
            // a.
            if (queryParameters.get("host") != null) host = queryParameters.get("host").get(0);

            String port = null;
            if (queryParameters.get("port") != null) port = queryParameters.get("port").get(0);

            // Host and port must both be present and no migration may have started yet; when
            // parameters are missing after a migration, the already-migrated message wins over the
            // missing-parameter one.
            if (host != null && port != null && !alreadyMigrated) {
                // The port is put into the URL unchecked, so a non-numeric port makes the URL
                // constructor throw and the caller gets a 400.
                URL oldBaseUrl = new URL("http://" + host + ":" + port);
                if (checkMigratable(oldBaseUrl)) {

                    LOG.info("migration started");

                    // block further migrations
                    alreadyMigrated = true;

                    // The flag is raised before any work, so a migration that fails halfway still
                    // blocks a retry until restart. Reports are written before the ElasticSearch
                    // data, and their failure skips the event migration entirely.
                    migrateJCRReports();
                    feedback =  migrateES(oldBaseUrl);
                }
                else {
                    feedback = "Sorry, can't migrate as I can't reach your old ElasticSearch on host " + host + " and port " + port;
                }
            }
            else if (alreadyMigrated){
                feedback = "Sorry, can't migrate. It seems you already did. Restart server when in doubt";
            }
            else {
                feedback = "Sorry, can't migrate. I expected two query parameters: host=<hostname> and port=<portnumber>";
            }
        }
        catch(Exception e){
            e.printStackTrace();
            // The stack trace goes to standard error rather than LOG; the caller sees only the
            // status code.
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        return Response.ok(feedback).build();
    }

    // Each report is instantiated from its registered type with an empty id and then given an
    // explicit one, so createOrUpdate overwrites the same repository items if this runs again.
    private void migrateJCRReports() {
        // A composite is saved first with only title and script, because the graph report below
        // must refer to it as its drilldown target before the composite can refer back to the
        // graph.
        Report compositePerTeam = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.CompositeReport")).newInstance("");
        compositePerTeam.setId("Configuration/Reports/CompositePerTeam");
        compositePerTeam.setProperty("title", "Test Results per team");
        compositePerTeam.setProperty("scriptLocation", "reports/CompositeReport.py");
        repository.createOrUpdate(compositePerTeam);

        Report bar = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.GraphReport")).newInstance("");
        bar.setId("Configuration/Reports/barchart");
        bar.setProperty("scriptLocation", "reports/GraphReport.py");
        bar.setProperty("drilldownsequence", "team, application, applicationPackage, usecase, testcase");
        // The drilldown property links to the already saved composite, so clicking a bar opens the
        // per-team composite.
        bar.setProperty("drilldown", compositePerTeam);
        bar.setProperty("useTeamInDrillDown", true);
        repository.createOrUpdate(bar);

        Report pie = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.PieReport")).newInstance("");
        pie.setId("Configuration/Reports/pie");
        pie.setProperty("scriptLocation", "reports/PieReport.py");
        repository.createOrUpdate(pie);

        Report details = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("bol.FreemarkerReportWithHistory")).newInstance("");
        details.setId("Configuration/Reports/drilldown");
        details.setProperty("scriptLocation", "reports/drilldowndetails.ftl");
        details.setProperty("reportType", "html");
        details.setProperty("maxRunsInHistory", 10);
        repository.createOrUpdate(details);

        // The composite is updated a second time now that its three parts exist, closing the loop
        // composite, bar, drilldown, composite.
        compositePerTeam.setProperty("topLeft", bar);
        compositePerTeam.setProperty("topRight", pie);
        compositePerTeam.setProperty("bottom", details);
        repository.createOrUpdate(compositePerTeam);

        // The per-app composite follows the same save, link and update pattern, but reuses the pie
        // and detail reports made for the per-team composite.
        Report compositePerApp = (Report)DescriptorRegistry.getDescriptor(Type.valueOf("xltest.CompositeReport")).newInstance("");
        compositePerApp.setId("Configuration/Reports/CompositePerApp");
        compositePerApp.setProperty("title", "Test Results");
        compositePerApp.setProperty("scriptLocation", "reports/CompositeReport.py");
        repository.createOrUpdate(compositePerApp);

        Report barchartPerApp = (Report)DescriptorRegistry.getDescriptor(Type.valueOf("xltest.GraphReport")).newInstance("");
        barchartPerApp.setId("Configuration/Reports/barchartPerApp");
        barchartPerApp.setProperty("scriptLocation", "reports/GraphReport.py");
        barchartPerApp.setProperty("drilldownsequence", "application, applicationPackage, usecase, testcase");
        barchartPerApp.setProperty("drilldown", compositePerApp);
        repository.createOrUpdate(barchartPerApp);

        compositePerApp.setProperty("topLeft", barchartPerApp);
        // pie and details are shared objects, so both composites point at the same two repository
        // items.
        compositePerApp.setProperty("topRight", pie);
        compositePerApp.setProperty("bottom", details);
        repository.createOrUpdate(compositePerApp);

        // monitor and monitorApp are saved empty first for the same reason as the composites
        // above: the charts below use them as drilldown targets.
        Report monitor = (Report)DescriptorRegistry.getDescriptor(Type.valueOf("xltest.CompositeReport")).newInstance("");
        monitor.setId("Configuration/Reports/monitor");
        monitor.setProperty("title", "Test Automation Results");
        monitor.setProperty("scriptLocation", "reports/CompositeReport.py");
        repository.createOrUpdate(monitor);

        Report monitorApp = (Report)DescriptorRegistry.getDescriptor(Type.valueOf("xltest.CompositeReport")).newInstance("");
        monitorApp.setId("Configuration/Reports/monitorApp");
        monitorApp.setProperty("title", "Test Automation Results Per App");
        monitorApp.setProperty("scriptLocation", "reports/CompositeReport.py");
        repository.createOrUpdate(monitorApp);

        Report monitorChart = (Report)DescriptorRegistry.getDescriptor(Type.valueOf("xltest.GraphReport")).newInstance("");
        monitorChart.setId("Configuration/Reports/Monitor chart");
        monitorChart.setProperty("scriptLocation", "reports/DashboardReport.py");
        monitorChart.setProperty("drilldownsequence", "team, application, applicationPackage, usecase");
        monitorChart.setProperty("drilldown", monitor);
        monitorChart.setProperty("useTeamInDrillDown", true);
        repository.createOrUpdate(monitorChart);

        Report monitorAppChart = (Report)DescriptorRegistry.getDescriptor(Type.valueOf("xltest.GraphReport")).newInstance("");
        monitorAppChart.setId("Configuration/Reports/Monitor APP chart");
        monitorAppChart.setProperty("scriptLocation", "reports/DashboardReport.py");
        monitorAppChart.setProperty("drilldownsequence", "team, application, usecase, testcase");
        monitorAppChart.setProperty("drilldown", monitorApp);
        repository.createOrUpdate(monitorAppChart);

        Report monitorPie = (Report)DescriptorRegistry.getDescriptor(Type.valueOf("xltest.GraphReport")).newInstance("");
        monitorPie.setId("Configuration/Reports/Monitor pie chart");
        monitorPie.setProperty("scriptLocation", "reports/DashboardPieReport.py");
        monitorPie.setProperty("drilldownsequence", "team, application, applicationPackage, usecase, testcase");
        monitorPie.setProperty("drilldown", monitor);
        repository.createOrUpdate(monitorPie);

        Report monitorNavigation = (Report)DescriptorRegistry.getDescriptor(Type.valueOf("bol.FreemarkerReportWithHistory")).newInstance("");
        monitorNavigation.setId("Configuration/Reports/Monitor navigation chart");
        monitorNavigation.setProperty("scriptLocation", "reports/monitorBottom.ftl");
        monitorNavigation.setProperty("reportType", "html");
        monitorNavigation.setProperty("maxRunsInHistory", 10);
        repository.createOrUpdate(monitorNavigation);

        Report monitorAppNavigation = (Report)DescriptorRegistry.getDescriptor(Type.valueOf("bol.FreemarkerReportWithHistory")).newInstance("");
        monitorAppNavigation.setId("Configuration/Reports/Monitor APP navigation chart");
        monitorAppNavigation.setProperty("scriptLocation", "reports/monitorBottomApp.ftl");
        monitorAppNavigation.setProperty("reportType", "html");
        monitorAppNavigation.setProperty("maxRunsInHistory", 10);
        repository.createOrUpdate(monitorAppNavigation);
        
        // monitorPie is shared: it is the top right part of both monitor and monitorApp, and its
        // own drilldown always leads back to monitor.
        monitor.setProperty("topLeft", monitorChart);
        monitor.setProperty("topRight", monitorPie);
        monitor.setProperty("bottom", monitorNavigation);
        repository.createOrUpdate(monitor);

        monitorApp.setProperty("topLeft", monitorAppChart);
        monitorApp.setProperty("topRight", monitorPie);
        monitorApp.setProperty("bottom", monitorAppNavigation);
        repository.createOrUpdate(monitorApp);

        // This report and the duration report below are independent of the composites and need
        // only one save each.
        Report jobsPerSlave = (Report)DescriptorRegistry.getDescriptor(Type.valueOf("freemarker.Report")).newInstance("");
        jobsPerSlave.setId("Configuration/Reports/jobsPerSlave");
        jobsPerSlave.setProperty("scriptLocation", "reports/jobsPerSlave.ftl");
        jobsPerSlave.setProperty("reportType", "html");
        jobsPerSlave.setProperty("iconName", "none");
        jobsPerSlave.setProperty("userFriendlyDescription", "Jobs per slave report");
        // Limits the report to the two listed tool types.
        jobsPerSlave.setProperty("applicableTools", Lists.newArrayList("bol.SlicedFitNesse", "bol.SlicedFitNesseSubSet"));
        repository.createOrUpdate(jobsPerSlave);

        Report freemarkerDuration = (Report)DescriptorRegistry.getDescriptor(Type.valueOf("bol.FreemarkerReportWithHistory")).newInstance("");
        freemarkerDuration.setId("Configuration/Reports/BolDuration");
        freemarkerDuration.setProperty("scriptLocation", "reports/durationdetails.ftl");
        freemarkerDuration.setProperty("reportType", "html");
        freemarkerDuration.setProperty("iconName", "none");
        freemarkerDuration.setProperty("userFriendlyDescription", "Tabular duration report");
        freemarkerDuration.setProperty("maxRunsInHistory", 20);
        repository.createOrUpdate(freemarkerDuration);
    }

    // Treats the old store as reachable only when a request on its xltest mapping returns exactly
    // 200; any other code or an IOException yields false.
    private boolean checkMigratable(URL oldBaseUrl) {
        HttpURLConnection connToOldES = null;

        try {
            URL oldMappingUrl = new URL(oldBaseUrl, "xltest/_mapping");

            connToOldES = (HttpURLConnection) oldMappingUrl.openConnection();

            int responseCodeOnOldMappingUrl = connToOldES.getResponseCode();

            LOG.info("Connected to old ESs. Resp. code on old: " + responseCodeOnOldMappingUrl);

            if (responseCodeOnOldMappingUrl != 200) {
                LOG.error("Could not connect to one or both ES instances, see above.....");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // The connection is released in finally so both the false and true paths close it.
            if (connToOldES != null) {
                connToOldES.disconnect();
            }
        }
        
        LOG.info("Found old ES so we have a migratable situation");

        return true;
    }

    /*
     * Here we do the real migration
     * Any complex issue handling is considered Out of scope here, so some failures may be lost
     * Note this as it may happen.
     */
    private String migrateES(URL oldBaseUrl) {
        // Runs the migration and reports elapsed time split into hours, minutes and seconds, plus
        // the number of result events and runs.
        long now = System.currentTimeMillis();

        // Runs must go first: the returned map is the only source of the test specification
        // attached to each result in migrateResults.
        Map<String, List<Event>> jobStatusEventsPerRunId = migrateRuns(oldBaseUrl);

        int nResults = migrateResults(oldBaseUrl, jobStatusEventsPerRunId);

        // Worked example: 3725000 ms gives 3725 s, 62 min and 1 hr by integer division.
        long durationInMillies = System.currentTimeMillis() - now;
        long durationInSec = durationInMillies / 1000;
        long durationInMin = durationInSec / 60;
        long durationInHrs = durationInMin / 60;

        // Continuing the example, minutes become 62 - 60 = 2.
        durationInMin -= durationInHrs * 60;
        // And seconds become 3725 - 3600 - 120 = 5, giving "1 hrs 2 min 5 sec".
        durationInSec = durationInSec - (durationInHrs * 60 * 60) - (durationInMin * 60);

        // The run count is the number of distinct run ids among jobStatus events, not the number
        // of start events.
        String feedback = "Migration done in " + durationInHrs + " hrs " + durationInMin + " min " + durationInSec + " sec, and there were " + nResults + " test result events found in " + jobStatusEventsPerRunId.keySet().size() + " test runs";

        LOG.info(feedback);

        return feedback;
    }

    /*
     * Returns the jobStatus event running maps built while migrating runs.
     * This way the result events can be migrated efficiently, as the functional result
     * need to get the test spec name attached to it.
     */
    private Map<String, List<Event>> migrateRuns(URL oldBaseUrl) {
        LOG.info("Searching jobStatus events. This may take a while as there are hundreds of thousands of them....");
        // Loading jobStatus records first is required: start and finish events copy parameters
        // from each run's first jobStatus event, and test specifications and hosts are created in
        // the repository during this pass.
        Map<String, List<Event>> jobStatusEventsPerRunId = getJobStatusEventsPerRunId(oldBaseUrl);
        LOG.info("I found " + jobStatusEventsPerRunId.keySet().size() + " run_ids in jobStatus events");

        // Both queries receive the jobStatus map so each built event can inherit branch, browser
        // and other parameters of its run.
        List<Event> startTestRunEvents = getStartOrFinishTestRunEvents(oldBaseUrl, "startTestRun", jobStatusEventsPerRunId);
        List<Event> finishTestRunEvents = getStartOrFinishTestRunEvents(oldBaseUrl, "finishTestRun", jobStatusEventsPerRunId);
        // Runs with a start but no finish get a synthetic finish below, built from their jobStatus
        // history.
        Set <String> runIdsStartedButNotFinished = getRunIdsStartedButNotFinished(startTestRunEvents, finishTestRunEvents);

        LOG.info("I found " + startTestRunEvents.size() + " start events and " + finishTestRunEvents.size() + " finish events");

        // Only runs that also have jobStatus events can be compensated; started runs without any
        // are left without a finish.
        List<Event> additionalFinishTestRunEvents = compensateMissingFinishes(runIdsStartedButNotFinished, jobStatusEventsPerRunId);

        LOG.info("I found " + additionalFinishTestRunEvents.size() + " additional finish events after compensating");
        LOG.info("Now I have started: " + startTestRunEvents.size() + " start events " + (finishTestRunEvents.size() + additionalFinishTestRunEvents.size()) + " finish events in total");

        int totalInserted = 0;
        int inserted = 0;

        // Insertion order is: starts, finishes, imports matching finishes, compensated finishes,
        // their imports, then all jobStatus events.
        inserted = insertEvents(startTestRunEvents, " start run events");
        totalInserted += inserted;
        LOG.info("Inserted " + inserted + " start events. Total of inserted events is now: " + totalInserted);

        inserted = insertEvents(finishTestRunEvents, " finish run events");
        totalInserted += inserted;
        LOG.info("Inserted " + inserted + " finish events. Total of inserted events is now: " + totalInserted);

        // Each finish, original or compensated, gets its own importStarted event, so import and
        // finish counts match.
        inserted = insertCorrespondingImportEvents(finishTestRunEvents);
        totalInserted += inserted;
        LOG.info("Inserted " + inserted + " corresponding import events. Total of inserted events is now: " + totalInserted);

        inserted = insertEvents(additionalFinishTestRunEvents, " additional finish run events");
        totalInserted += inserted;
        LOG.info("Inserted " + inserted + " additional finish events. Total of inserted events is now: " + totalInserted);

        inserted = insertCorrespondingImportEvents(additionalFinishTestRunEvents);
        totalInserted += inserted;
        LOG.info("Inserted " + inserted + " additional corresponding import events. Total of inserted events is now: " + totalInserted);

        // The map overload walks every run and delegates to the list overload per run.
        inserted = insertEvents(jobStatusEventsPerRunId);
        totalInserted += inserted;
        LOG.info("Inserted " + inserted + " jobStatus events. Total of inserted events is now: " + totalInserted);

        return jobStatusEventsPerRunId;
    }

    /*
     * Inserts an importStarted event corresponding to each finish Event
     */
    private int insertCorrespondingImportEvents(List<Event> finishRunEvents) {
        // Builds one importStarted event per finish event with the same runId, timestamp and
        // testSpecification. lastModified is set to the finish timestamp, so a finish and its
        // import share one time.
        List<Event> importEvents = new ArrayList<>();

        for (Event finishRunEvent : finishRunEvents) {
            Map<String, Object> otherProperties = new HashMap<>();
            otherProperties.put("runId", finishRunEvent.get("runId"));
            otherProperties.put("timestamp", finishRunEvent.get("timestamp"));
            otherProperties.put("lastModified", finishRunEvent.get("timestamp"));
            otherProperties.put("testSpecification", finishRunEvent.get("testSpecification"));

            Event importEvent = new Event("importStarted", otherProperties);

            importEvents.add(importEvent);
        }

        return insertEvents(importEvents, " import events");
    }

    /*
     * Inserts the Events present in the jobStatusEventsPerRunId maps
     */
    private int insertEvents(Map<String, List<Event>> jobStatusEventsPerRunId) {
        int cnt = 0;

        // Each run's list is inserted separately, so progress lines name the run they belong to.
        for (String runid : jobStatusEventsPerRunId.keySet()) {
            cnt += insertEvents(jobStatusEventsPerRunId.get(runid), " jobStatus events for run " + runid);
        }

        return cnt;
    }

    /*
     * Inserts the list of passed Events
     */
    private int insertEvents(List<Event> events, String progressInfo) {
        // Progress is only logged for lists of more than 2000 events, and cnt advances only in
        // that branch.
        boolean printProgress = events.size() > 2000;
        int cnt = 0;

        for (Event event : events) {
            insertEvent(event);
            if (printProgress) {
                cnt++;
                // With cnt starting at 0 and incremented before the test, the line fires at 999,
                // 1999 and so on, logging 1000, 2000 and so on.
                if (cnt%1000 == 999) LOG.info("Inserted " + (cnt + 1) + " events out of " + events.size() + progressInfo);
            }
        }

        return cnt;
    }

    // Each insert failure is printed and swallowed, so one bad event does not stop the rest of the
    // list.
    private void insertEvent(final Event event) {
        try {
            eventRepository.insert(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Creates new finish events for runs that have started but not finished
     */
    private List<Event> compensateMissingFinishes(Set<String> runIdsStartedButNotFinished, Map<String, List<Event>> jobStatusEventsPerRunId) {
        // Builds executionFinished events for runs that started but never finished, taking the
        // time from the jobStatus event with the latest finishedTime.
        List<Event> missingFinishEvents = new ArrayList<>();

        for (String runId : runIdsStartedButNotFinished) {
            // Every list in the jobStatus map holds at least one event, because
            // getJobStatusEventsPerRunId adds an event right after creating a list, so get(0)
            // below is safe whenever the run is present.
            if (jobStatusEventsPerRunId.get(runId) != null) {
                // The test specification is converted again because the chosen event may hold a
                // full path; an already short name passes through unchanged.
                Event lastFinishedJobStatus = getLastFinishTimeEvent(jobStatusEventsPerRunId.get(runId));
                Map<String, Object> otherProperties = new HashMap<>();
                otherProperties.put("testSpecification", convertToSimpleName((String) lastFinishedJobStatus.get("testSpecification")));
                otherProperties.put("runId", runId);
                otherProperties.put("timestamp", lastFinishedJobStatus.get("timestamp"));
                // Parameters come from the run's first jobStatus event, matching what start and
                // finish events receive.
                addParameters(otherProperties, jobStatusEventsPerRunId.get(runId).get(0));

                Event compensatedFinishEvent = new Event("executionFinished", otherProperties);
                missingFinishEvents.add(compensatedFinishEvent);
            }
        }

        return missingFinishEvents;
    }

    // Keeps only the segment after the last slash for paths under the test set definitions folder,
    // e.g. Configuration/TestSetDefinitions/Shop/Checkout gives Checkout; other values and null
    // are returned unchanged.
    private String convertToSimpleName(String testSpecification) {
        if (testSpecification != null && testSpecification.startsWith("Configuration/TestSetDefinitions/")) {
            return testSpecification.substring(testSpecification.lastIndexOf("/") + 1);
        }

        return testSpecification;
    }

    /*
     * This algorithm retrieves the job Status event with the latest finished time
     * Comparisons are skipped when either finish time is missing
     */
    private Event getLastFinishTimeEvent(List<Event> list) {
        // Returns null only for an empty list; otherwise the first event is the starting
        // candidate.
        Event lastFinishTimeEvent = null;

        for(Event jobStatus : list) {
            if (lastFinishTimeEvent == null) {
                lastFinishTimeEvent = jobStatus;
            }
            else {
                String lastFinishTimeEventFinishTime = (String) lastFinishTimeEvent.get("finishedTime");
                String jobStatusFinishTime = (String) jobStatus.get("finishedTime");

                // finishedTime values are read as decimal strings. For events with "100", "300",
                // "200" the result is the "300" event. A candidate or challenger with no
                // finishedTime is never replaced or chosen, so a seed without one stays the
                // answer.
                if (lastFinishTimeEventFinishTime != null && jobStatusFinishTime != null) {
                    if (Long.parseLong(lastFinishTimeEventFinishTime) < Long.parseLong(jobStatusFinishTime)) {
                        lastFinishTimeEvent = jobStatus;
                    }
                }
            }
        }

        return lastFinishTimeEvent;
    }

    // Set difference of run ids; removeAll works on the fresh set built for started events, so
    // neither input list changes.
    private Set<String> getRunIdsStartedButNotFinished(List<Event> startTestRunEvents, List<Event> finishTestRunEvents) {
        Set<String> startedRunIds = getRunIdsFromEvents(startTestRunEvents);
        Set<String> finishedRunIds = getRunIdsFromEvents(finishTestRunEvents);

        startedRunIds.removeAll(finishedRunIds);

        return startedRunIds;
    }

    // Collects the runId of each event into a set, so duplicates collapse; an event without runId
    // adds null.
    private Set<String> getRunIdsFromEvents(List<Event> startTestRunEvents) {
        Set<String> runIds = new HashSet<>();

        for (Event ev : startTestRunEvents) {
            String runId = (String) ev.get("runId");
            runIds.add(runId);
        }

        return runIds;
    }

    // Fetches every old record of the given type, startTestRun or finishTestRun, in one search and
    // maps each to an executionStarted or executionFinished event. Non-200 answers and
    // IOExceptions yield an empty or partial list rather than an error.
    private List<Event> getStartOrFinishTestRunEvents(URL oldBaseUrl, String startOrFinish, Map<String, List<Event>> jobStatusEventsPerRunId) {
        List<Event> startTestRunEvents = new ArrayList<>();

        HttpURLConnection connToOldES = null;
        HttpURLConnection connToNewES = null;
        InputStream inputStream = null;

        try {
            // Resolves to .../xltest/_search?q=type:<type>&size=1000000, asking for up to a
            // million hits in one response.
            URL oldMappingUrl = new URL(oldBaseUrl, "xltest/_search?q=type:" + startOrFinish + "&size=1000000");

            connToOldES = (HttpURLConnection) oldMappingUrl.openConnection();

            int responseCodeOnOldMappingUrl = connToOldES.getResponseCode();

            if (responseCodeOnOldMappingUrl == 200) {
                inputStream = connToOldES.getInputStream();
                // ElasticSearch wraps matches as hits.hits, each carrying the stored document
                // under _source.
                JSONObject result = (JSONObject) JsonProviderFactory.createProvider().parse(inputStream);
                JSONObject hitsAsObject = (JSONObject) result.get("hits");
                JSONArray realHits = (JSONArray) hitsAsObject.get("hits");

                for (int i=0; i<realHits.size(); i++){
                    JSONObject startOrFinishTestRun = (JSONObject) realHits.get(i);
                    JSONObject source = (JSONObject) startOrFinishTestRun.get("_source");

                    Map<String, Object> otherProperties = new HashMap<>();

                    // Old names are mapped to new ones: testSetId becomes a short
                    // testSpecification, run_id becomes runId and _ts becomes timestamp; all other
                    // keys are dropped.
                    for (String key : source.keySet()) {
                        if (key.equals("testSetId")) {
                            String convertToSimpleName = convertToSimpleName((String) source.get(key));
                            otherProperties.put("testSpecification", convertToSimpleName);
                        }

                        if (key.equals("run_id")) {
                            otherProperties.put("runId", source.get(key));
                        }

                        if (key.equals("_ts")) {
                            otherProperties.put("timestamp", source.get(key));
                        }
                    }

                    // Runs that have jobStatus events inherit that run's parameters; other runs
                    // get only the three mapped fields.
                    if (jobStatusEventsPerRunId.get(source.get("run_id")) != null) {
                        addParameters(otherProperties, jobStatusEventsPerRunId.get(source.get("run_id")).get(0));
                    }

                    // Any type other than finishTestRun yields executionStarted.
                    String modernType = "executionStarted";
                    if ("finishTestRun".equals(startOrFinish)) modernType = "executionFinished";

                    Event modernEvent = new Event(modernType, otherProperties);

                    startTestRunEvents.add(modernEvent);
                }
            }
            else {
                LOG.error("Could not retrieve instances of the " + startOrFinish + " type");
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }
        finally{
            if (connToOldES != null) {
                connToOldES.disconnect();
            }
            if (connToNewES != null) {
                connToNewES.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {}
            }
        }

        return startTestRunEvents;
    }

    // Copies each listed parameter from the event into the map, overwriting a key already in the
    // map.
    private void addParameters(Map<String, Object> properties, Event event) {
        for (int i=0; i<propsToCopy.length; i++) {
            if (event.hasProperty(propsToCopy[i])) {
                properties.put(propsToCopy[i], event.get(propsToCopy[i]));
            }
        }
    }
    /*
     * Out of convenience, I also store the key attributes of jobStatus event in the event Map.
     */
    private Map<String, List<Event>> getJobStatusEventsPerRunId(URL oldBaseUrl) {
        // Groups all old jobStatus records by run id into new jobStatus events, and as a side
        // effect creates each distinct test specification in the repository once, with a Jenkins
        // host when the event has both jenkinsUri and jobName.
        Map<String, List<Event>> jobStatusEventsPerRunId = new HashMap<>();
        // Tracks which specification names were already written, so repeated names across
        // thousands of events cause one createOrUpdate each.
        Set<String> alreadyCreatedSpecifications = new HashSet<>();

        HttpURLConnection connToOldES = null;
        InputStream inputStream = null;

        try {
            // Same single large search as for start and finish events, restricted to jobStatus
            // records.
            URL oldMappingUrl = new URL(oldBaseUrl, "xltest/_search?q=type:jobStatus&size=1000000");

            connToOldES = (HttpURLConnection) oldMappingUrl.openConnection();

            int responseCodeOnOldMappingUrl = connToOldES.getResponseCode();

            if (responseCodeOnOldMappingUrl == 200) {
                inputStream = connToOldES.getInputStream();
                JSONObject result = (JSONObject) JsonProviderFactory.createProvider().parse(inputStream);
                JSONObject hitsAsObject = (JSONObject) result.get("hits");
                JSONArray realHits = (JSONArray) hitsAsObject.get("hits");

                LOG.info("Have to process " + realHits.size() + " jobStatus Events");

                for (int i=0; i<realHits.size(); i++){
                    JSONObject startOrFinishTestRun = (JSONObject) realHits.get(i);
                    JSONObject source = (JSONObject) startOrFinishTestRun.get("_source");

                    Map<String, Object> otherProperties = new HashMap<>();

                    // Logs every thousandth record: at i = 999 it reports 1000 processed.
                    if (i%1000 == 999) LOG.info("Processed " + (i + 1) + " jobStatus Events");

                    for (String key : source.keySet()) {
                        // testSetDefinition is shortened by convertToSimpleName before it becomes
                        // testSpecification.
                        if (key.equals("testSetDefinition")) {
                            String testSpecName = (String) source.get(key);
                            otherProperties.put("testSpecification", convertToSimpleName(testSpecName));
                        }

                        // Both runId and run_id map to the same new key, so records using either
                        // spelling group under one run.
                        if (key.equals("runId")) {
                            otherProperties.put("runId", source.get(key));
                        }

                        if (key.equals("run_id")) {
                            otherProperties.put("runId", source.get(key));
                        }

                        if (key.equals("_ts")) {
                            otherProperties.put("timestamp", source.get(key));
                        }

                        if (key.equals("startTime")) {
                            otherProperties.put("startTime", source.get(key));
                        }

                        if (key.equals("finishedTime")) {
                            otherProperties.put("finishedTime", source.get(key));
                        }

                        if (key.equals("status")) {
                            otherProperties.put("status", source.get(key));

                            // Only finished records get the extra fields; other statuses keep just
                            // the mapped basics and their status.
                            if (source.get("status").equals("finished")) {
                                Number started = (Number) source.get("started");
                                long duration = 0;
                                if (started != null && source.get("_ts") != null) {
                                    // Duration is the _ts timestamp minus started, e.g. started
                                    // 1000 and _ts 4500 give 3500; if either is missing it stays
                                    // 0.
                                    duration = ((Number)source.get("_ts")).longValue() - started.longValue();
                                }
                                otherProperties.put("started", started);
                                otherProperties.put("duration", duration);
                                // The old reason is stored twice, as result and as reason; when
                                // absent, result holds whatever source.get returns for a missing
                                // key and reason holds "".
                                otherProperties.put("result", source.get("reason"));
                                otherProperties.put("slave", source.get("slave"));
                                otherProperties.put("suiteName", source.get("suiteName"));
                                otherProperties.put("reason", source.containsKey("reason") ? source.get("reason") : "");
                                otherProperties.put("jenkinsUri", source.containsKey("jenkinsUri") ? source.get("jenkinsUri") : "");
                                otherProperties.put("jobName", source.containsKey("jobName") ? source.get("jobName") : "");
                                otherProperties.put("slave", source.containsKey("slave") ? source.get("slave") : "");
                                otherProperties.put("timeout", source.containsKey("timeout") ? source.get("timeout") : "");
                                otherProperties.put("ntests", source.get("ntests"));
                                if (source.containsKey("buildNumber")) otherProperties.put("buildNumber", source.get("buildNumber"));
                                if (source.containsKey("browser")) otherProperties.put("browser",source.get("browser"));
                                if (source.containsKey("team")) otherProperties.put("team",source.get("team"));
                                if (source.containsKey("environment")) otherProperties.put("environment",source.get("environment"));
                                // Dotted test set names are stored as name with semicolons, e.g.
                                // A.B.C becomes A;B;C.
                                if (source.containsKey("testset")) otherProperties.put("name",semicolonSeparate((String)source.get("testset")));
                                if (source.containsKey("uri")) otherProperties.put("uri",source.get("uri"));
                            }
                        }
                    }

                    Event jobStatusEvent = new Event("jobStatus", otherProperties);

                    // Looks up by the raw runId value but stores under its toString form.
                    if (jobStatusEventsPerRunId.get(jobStatusEvent.get("runId")) == null) {
                        jobStatusEventsPerRunId.put(jobStatusEvent.get("runId").toString(), new ArrayList<>());
                    }

                    // Specifications and hosts are written when first met, so only the first event
                    // carrying a given specification decides its host.
                    if (jobStatusEvent.hasProperty("testSpecification")) {
                        String testSpecification = (String) jobStatusEvent.get("testSpecification");
                        if (!alreadyCreatedSpecifications.contains(testSpecification)) {
                            Host host = null;

                            if (jobStatusEvent.hasProperty("jenkinsUri") && jobStatusEvent.hasProperty("jobName")) {
                                host = createJenkinsHostInJcr((String) jobStatusEvent.get("jenkinsUri"), testSpecification, (String)jobStatusEvent.get("jobName"));
                            }

                            createTestSpecificationInJcr(testSpecification, host);
                            alreadyCreatedSpecifications.add(testSpecification);
                        }
                    }

                    // The event is appended after the list exists, which is why every list in the
                    // returned map is non-empty.
                    jobStatusEventsPerRunId.get(jobStatusEvent.get("runId").toString()).add(jobStatusEvent);
                }
            }
            else {
                LOG.error("Could not retrieve instances of the jobStatus type");
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }
        finally{
            if (connToOldES != null) connToOldES.disconnect();

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {}
            }
        }

        return jobStatusEventsPerRunId;
    }

    // Creates a Jenkins host whose id is derived from the specification, e.g.
    // Infrastructure/Checkout Host, with the old Jenkins address and job name.
    private Host createJenkinsHostInJcr(String jenkinsUri, String testSpecification, String jobName) {
        Host host = ((Host) DescriptorRegistry.getDescriptor(Type.valueOf("overthere.JenkinsHost")).newInstance(""));
        host.setId("Infrastructure/" + testSpecification + " Host");
        host.setProperty("address", jenkinsUri);
        host.setProperty("jobName", jobName);
        repository.createOrUpdate(host);

        LOG.info("New jenkins host created in JCR " + host.getId());

        return host;
    }

    // Writes a FitNesse test specification of type bol.SlicedFitNesse named after the old test
    // set, linked to the host when one was created.
    private void createTestSpecificationInJcr(String testSpecificationName, Host host) {
        TestSpecification ts = (TestSpecification) DescriptorRegistry.getDescriptor(Type.valueOf("bol.SlicedFitNesse")).newInstance("");
        ts.setId("Configuration/TestSpecifications/" + testSpecificationName);
        ts.setTestToolName("FitNesse");
        if (host != null) ts.setHost(host);

        repository.createOrUpdate(ts);

        LOG.info("New test specification created in JCR " + ts.getId());
    }

    // Issues one search per run id for its result records, turns each into a functionalResult
    // event tagged with the run's test specification, and returns how many were built.
    private int migrateResults(URL oldBaseUrl, Map<String, List<Event>> jobStatusEventsPerRunId) {
        HttpURLConnection connToOldES = null;
        InputStream inputStream = null;
        int cnt = 0;

        try {
            for (String runId : jobStatusEventsPerRunId.keySet()) {
                // %20 encodes the spaces of the query type:result AND run_id:"<runId>", so each
                // request returns only that run's results.
                URL oldMappingUrl = new URL(oldBaseUrl, "xltest/_search?q=type:result%20AND%20run_id:\"" + runId + "\"&size=1000000");

                connToOldES = (HttpURLConnection) oldMappingUrl.openConnection();

                int responseCodeOnOldMappingUrl = connToOldES.getResponseCode();

                if (responseCodeOnOldMappingUrl == 200) {
                    inputStream = connToOldES.getInputStream();
                    JSONObject result = (JSONObject) JsonProviderFactory.createProvider().parse(inputStream);
                    JSONObject hitsAsObject = (JSONObject) result.get("hits");
                    JSONArray realHits = (JSONArray) hitsAsObject.get("hits");

                    LOG.info("Have to process " + realHits.size() + " Result Events");

                    // Every result of a run gets the test specification of the run's first
                    // jobStatus event.
                    String testSpecification = (String) jobStatusEventsPerRunId.get(runId).get(0).get("testSpecification");

                    for (int i=0; i<realHits.size(); i++){
                        JSONObject resultEvent = (JSONObject) realHits.get(i);
                        JSONObject source = (JSONObject) resultEvent.get("_source");

                        Map<String, Object> otherProperties = new HashMap<>();

                        if (i%1000 == 999) LOG.info("Processed " + (i + 1) + " result Events");

                        for (String key : source.keySet()) {
                            if (key.equals("result")) otherProperties.put("result", source.get(key));
                            if (key.equals("buildNumber")) otherProperties.put("buildNumber", source.get(key));
                            if (key.equals("issue")) otherProperties.put("issue", source.get(key));
                            if (key.equals("issue")) otherProperties.put("issue", source.get(key));
                            if (key.equals("testcasedescription")) otherProperties.put("testcasedescription", source.get(key));
                            if (key.equals("buildUrl")) otherProperties.put("buildUrl", source.get(key));
                            if (key.equals("priority")) otherProperties.put("priority", source.get(key));
                            if (key.equals("browser")) otherProperties.put("browser", source.get(key));
                            if (key.equals("sprint")) otherProperties.put("sprint", source.get(key));
                            if (key.equals("_ts")) otherProperties.put("timestamp", source.get(key));
                            if (key.equals("tags")) otherProperties.put("tags", source.get(key));
                            if (key.equals("pageName")) otherProperties.put("pageName", source.get(key));
                            if (key.equals("application")) otherProperties.put("application", source.get(key));
                            if (key.equals("firstError")) otherProperties.put("firstError", source.get(key));
                            if (key.equals("usecase")) otherProperties.put("usecase", source.get(key));
                            if (key.equals("properties")) otherProperties.put("properties", source.get(key));
                            if (key.equals("team")) otherProperties.put("team", source.get(key));
                            if (key.equals("testcase")) otherProperties.put("testcase", source.get(key));
                            if (key.equals("applicationPackage")) otherProperties.put("applicationPackage", source.get(key));
                            if (key.equals("environment")) otherProperties.put("environment", source.get(key));
                            if (key.equals("run_id")) otherProperties.put("runId", source.get(key));
                            if (key.equals("testset")) otherProperties.put("name", semicolonSeparate((String)source.get(key)));
                            if (key.equals("jobName")) otherProperties.put("jobName", source.get(key));
                        }

                        // Old result records carry no duration here, so it is fixed at 0.
                        otherProperties.put("duration", 0);
                        otherProperties.put("testSpecification", testSpecification);
                        // Counted before the insert, so a result whose insert throws is still
                        // counted.
                        cnt++;

                        Event functionalResult = new Event("functionalResult", otherProperties);

                        // Unlike insertEvents, this insert is not wrapped per event: an exception
                        // leaves the loop over all runs and is caught below, ending the result
                        // migration with the count reached so far.
                        eventRepository.insert(functionalResult);
                    }
                }
                else {
                    LOG.error("Could not retrieve instances of the jobStatus type");
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally{
            if (connToOldES != null) connToOldES.disconnect();

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {}
            }
        }

        return cnt;
    }

    /*
     * Replaces the dots in a FitNesse test case name by semicolons
     */
    private String semicolonSeparate(String fitNesseTestCaseName) {
        // The pattern is an escaped dot, so only literal dots are replaced; a null name throws.
        return fitNesseTestCaseName.replaceAll("\\.", ";");
    }
}
