/*
 * Serves a one-time GET /migrate request that copies test-run history from an old Elasticsearch
 * index, reached at the host and port given as query parameters, into the current event store and
 * configuration repository. migrate probes the old index, seeds a fixed set of report items, then
 * migrateES times migrateRuns, which reads each startTestRun document and, per run id, its
 * jobStatus, result and finishTestRun documents. These become new-style events written through
 * insertEvent, which counts them in totalInsertedEvents for the closing message. Reading jobStatus
 * documents also creates test specification and host items. A static flag, checked and set under
 * the class lock, allows one migration per server run.
 */
package com.torrotro.xltest.resources;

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
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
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
 * JSON resource whose only public entry point is migrate; every other method is a private helper
 * reached from it.
 */
@Controller
@Path("/migrate")
@Produces("application/json")
@Consumes("application/json")
public class MigrationController {

	private static final Logger LOG = LoggerFactory.getLogger(MigrationController.class);
	/**
	 * Keys that addParameters copies from the first jobStatus event when a finish event must be
	 * generated; keys that event lacks are skipped.
	 */
	private static final String[] propsToCopy = {"branch", "browser", "environment", "repositoryUrl","suiteFilter","suiteName","webdriver"};

	private final EventRepository eventRepository;
	private final RepositoryService repository;
	
	/**
	 * Static, so it is shared by every instance and only resets when the class is loaded again,
	 * e.g. after a server restart; it is read and written only inside the synchronized block in
	 * migrate.
	 */
	private static boolean alreadyMigrated = false;
	/**
	 * Running count of events written by insertEvent; it is never reset, which fits the single
	 * migration allowed per server run.
	 */
	private long totalInsertedEvents = 0;
	
	@Autowired
	public MigrationController(EventRepository eventRepository, RepositoryService repository) {
		this.eventRepository = eventRepository;
		this.repository = repository;
	}
	
	/**
	 * Uses only the first value of the host and port parameters, and both must be present. It
	 * answers 200 with a text message in every case except when migrateES throws an IOException,
	 * which propagates to the framework.
	 */
	@GET
	@Path("/")
	public Response migrate(@Context UriInfo uriInfo) throws IOException {
        String feedback="";
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        String host = null;
        if(queryParameters.get("host") != null) host = queryParameters.get("host").get(0);
        String port = null;
        if(queryParameters.get("port") != null) port = queryParameters.get("port").get(0);
        // Holding the class lock makes the check and setting of alreadyMigrated atomic, so two
        // concurrent requests can't both start a migration; the second waits and then gets the
        // already-migrated message.
        synchronized (MigrationController.class) {
        if(host != null && port != null && !alreadyMigrated){
        	URL oldBaseUrl = new URL("http://"+host +":" + port);
        	if(checkMigratable(oldBaseUrl)){
        		LOG.info("migration started");
        		// Set before any work starts, so a migration that throws part-way still blocks
        		// later attempts until restart.
        		alreadyMigrated = true;
        		// Report items are written before any events and don't depend on what the old
        		// index holds.
        		migrateJCRReports();
        		feedback = migrateES(oldBaseUrl);
        	}else{
        		feedback = "Sorry, can't migrate as I can't reach your old ElasticSearch on host "+host + " and port " + port;
        	}
        }else if(alreadyMigrated){
        	feedback = "Sorry, can't migrate. It seems you already did. Restart server when in doubt";
        }else{
        	feedback = "Sorry, can't migrate. I expected two query parameters: host=<hostname> and port=<portnumber>";
        }
        }
        return Response.ok(feedback).build();
	}
	
	/**
	 * Creates a fixed tree of report items with fixed ids through createOrUpdate. Order matters:
	 * each composite report is saved first so the charts can reference it as their drilldown
	 * target, and is saved again once its topLeft, topRight and bottom children are stored.
	 */
	private void migrateJCRReports(){
        //TestMonitor composite report
		Report compositePerTeam = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.CompositeReport")).newInstance("");
		compositePerTeam.setId("Configuration/Reports/CompositePerTeam");
        compositePerTeam.setProperty("title","Test Results per team");
        compositePerTeam.setProperty("scriptLocation","reports/CompositeReport.py");
        repository.createOrUpdate(compositePerTeam);
     
        //TestMonitor Top left
        Report bar = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.GraphReport")).newInstance("");
        bar.setId("Configuration/Reports/barchart");
        bar.setProperty("scriptLocation","reports/GraphReport.py");
        bar.setProperty("drilldownsequence","team, application, applicationPackage, usecase, testcase");
        bar.setProperty("drilldown",compositePerTeam);
        bar.setProperty("useTeamInDrillDown",true);
        repository.createOrUpdate(bar);
		        
        //TestMonitor Top right
        Report pie = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.PieReport")).newInstance("");
        pie.setId("Configuration/Reports/pie");
        pie.setProperty("scriptLocation", "reports/PieReport.py");
        repository.createOrUpdate(pie);
        
        //TestMonitor Bottom
        Report details = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("bol.FreemarkerReportWithHistory")).newInstance("");
        details.setId("Configuration/Reports/drilldown");
        details.setProperty("scriptLocation", "reports/drilldowndetails.ftl");
        details.setProperty("reportType", "html");
        details.setProperty("maxRunsInHistory",10);
        repository.createOrUpdate(details);
        
        // Second save of the team composite, now that its three child reports exist in the
        // repository.
        compositePerTeam.setProperty("topLeft",bar);
        compositePerTeam.setProperty("topRight",pie);
        compositePerTeam.setProperty("bottom",details);
        repository.createOrUpdate(compositePerTeam);
        
        //TestMonitor composite report per app
        Report compositePerApp = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.CompositeReport")).newInstance("");
        compositePerApp.setId("Configuration/Reports/CompositePerApp");
        compositePerApp.setProperty("title","Test Results");
        compositePerApp.setProperty("scriptLocation","reports/CompositeReport.py");
        repository.createOrUpdate(compositePerApp);
        
        //TestMonitor Top left for app
        Report barchartPerApp = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.GraphReport")).newInstance("");
        barchartPerApp.setId("Configuration/Reports/barchartPerApp");
        barchartPerApp.setProperty("scriptLocation","reports/GraphReport.py");
        barchartPerApp.setProperty("drilldownsequence","application, applicationPackage, usecase, testcase");
        barchartPerApp.setProperty("drilldown",compositePerApp);
        repository.createOrUpdate(barchartPerApp);
                
        compositePerApp.setProperty("topLeft",barchartPerApp);
        // pie and details are also the children of CompositePerTeam, so both composites point at
        // the same two items.
        compositePerApp.setProperty("topRight",pie);
        compositePerApp.setProperty("bottom",details);
        repository.createOrUpdate(compositePerApp);
        
        //Monitor composite report
        Report monitor = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.CompositeReport")).newInstance("");
        monitor.setId("Configuration/Reports/monitor");
        monitor.setProperty("title","Test Automation Results");
        monitor.setProperty("scriptLocation","reports/CompositeReport.py");
        repository.createOrUpdate(monitor);
        
        //Monitor composite report per app
        Report monitorApp = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.CompositeReport")).newInstance("");
        monitorApp.setId("Configuration/Reports/monitorApp");
        monitorApp.setProperty("title","Test Automation Results Per App");
        monitorApp.setProperty("scriptLocation","reports/CompositeReport.py");
        repository.createOrUpdate(monitorApp);
        
        //Monitor Top left
        Report monitorChart = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.GraphReport")).newInstance("");
        monitorChart.setId("Configuration/Reports/Monitor chart");
        monitorChart.setProperty("scriptLocation","reports/DashboardReport.py");
        monitorChart.setProperty("drilldownsequence","team, application, applicationPackage, usecase");
        // monitorChart and monitorPie drill down into monitor, while monitorAppChart drills down
        // into monitorApp.
        monitorChart.setProperty("drilldown",monitor);
        monitorChart.setProperty("useTeamInDrillDown",true);
        repository.createOrUpdate(monitorChart);
        
        //Monitor Per app Top left
        Report monitorAppChart = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.GraphReport")).newInstance("");
        monitorAppChart.setId("Configuration/Reports/Monitor APP chart");
        monitorAppChart.setProperty("scriptLocation","reports/DashboardReport.py");
        monitorAppChart.setProperty("drilldownsequence","team, application, usecase, testcase");
        monitorAppChart.setProperty("drilldown", monitorApp);
        repository.createOrUpdate(monitorAppChart);
        
        //Monitor whole Top right
        Report monitorPie = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("xltest.GraphReport")).newInstance("");
        monitorPie.setId("Configuration/Reports/Monitor pie chart");
        monitorPie.setProperty("scriptLocation","reports/DashboardPieReport.py");
        monitorPie.setProperty("drilldownsequence","team, application, applicationPackage, usecase, testcase");
        monitorPie.setProperty("drilldown",monitor);
        repository.createOrUpdate(monitorPie);
        
        //Monitor whole Bottom
        Report monitorNavigation = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("bol.FreemarkerReportWithHistory")).newInstance("");
        monitorNavigation.setId("Configuration/Reports/Monitor navigation chart");
        monitorNavigation.setProperty("scriptLocation","reports/monitorBottom.ftl");
        monitorNavigation.setProperty("reportType","html");
        monitorNavigation.setProperty("maxRunsInHistory",10);
        repository.createOrUpdate(monitorNavigation);
        
        //Monitor per app Bottom
        Report monitorAppNavigation = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("bol.FreemarkerReportWithHistory")).newInstance("");
        monitorAppNavigation.setId("Configuration/Reports/Monitor APP navigation chart");
        monitorAppNavigation.setProperty("scriptLocation","reports/monitorBottomApp.ftl");
        monitorAppNavigation.setProperty("reportType","html");
        monitorAppNavigation.setProperty("maxRunsInHistory",10);
        repository.createOrUpdate(monitorAppNavigation);
		        
        monitor.setProperty("topLeft",monitorChart);
        monitor.setProperty("topRight",monitorPie);
        monitor.setProperty("bottom",monitorNavigation);
        repository.createOrUpdate(monitor);
        
        monitorApp.setProperty("topLeft",monitorAppChart);
        // monitorPie is the top right of both monitor composites.
        monitorApp.setProperty("topRight",monitorPie);
        monitorApp.setProperty("bottom",monitorAppNavigation);
        repository.createOrUpdate(monitorApp);
        
        //Monitor Jobs per slave
        Report jobsPerSlave = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("freemarker.Report")).newInstance("");
        jobsPerSlave.setId("Configuration/Reports/jobsPerSlave");
        jobsPerSlave.setProperty("scriptLocation", "reports/jobsPerSlave.ftl");
        jobsPerSlave.setProperty("reportType", "html");
        jobsPerSlave.setProperty("iconName", "none");
        jobsPerSlave.setProperty("userFriendlyDescription", "Jobs per slave report");
        repository.createOrUpdate(jobsPerSlave);
        
        //Monitor Duration
        Report freemarkerDuration = (Report) DescriptorRegistry.getDescriptor(Type.valueOf("bol.FreemarkerReportWithHistory")).newInstance("");
        freemarkerDuration.setId("Configuration/Reports/BolDuration");
        freemarkerDuration.setProperty("scriptLocation", "reports/durationdetails.ftl");
        freemarkerDuration.setProperty("reportType", "html");
        freemarkerDuration.setProperty("iconName", "none");
        freemarkerDuration.setProperty("userFriendlyDescription", "Tabular duration report");
        freemarkerDuration.setProperty("maxRunsInHistory",20);
        repository.createOrUpdate(freemarkerDuration);
        
        
	}

	/**
	 * Probes GET xltest/_mapping on the old server and treats only status 200 as migratable. A
	 * non-200 status or any IOException, including an unreachable host, gives false, and the
	 * finally block releases the connection on every path.
	 */
	private boolean checkMigratable(URL oldBaseUrl) {
		HttpURLConnection connToOldES = null;
		try {
			URL oldMappingUrl = new URL(oldBaseUrl, "xltest/_mapping");
			connToOldES = (HttpURLConnection) oldMappingUrl.openConnection();
			int responseCodeOnOldMappingUrl = connToOldES.getResponseCode();
			LOG.info("Connected to old ESs. Resp. code on old: "+responseCodeOnOldMappingUrl);
			if(responseCodeOnOldMappingUrl!=200) {
				LOG.error("Could not connect to one or both ES instances, see above.....");
				// ERROR LOG, CAN NOT CONNECT TO ONE OF THEM
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			if(connToOldES!=null) {connToOldES.disconnect();}
		}
		LOG.info("Found old ES so we have a migratable situation");
		return true;
	}

	/**
	 * Splits the elapsed milliseconds into hours, minutes and seconds, e.g. 3725000 ms gives 3725
	 * s and 62 min, hence 1 hr, 62-60 = 2 min and 3725-3600-120 = 5 s.
	 */
	private String migrateES(URL oldBaseUrl) throws IOException {
		long now = System.currentTimeMillis();
		migrateRuns(oldBaseUrl);
		long durationInMillis = System.currentTimeMillis()-now;
		long durationInSec = durationInMillis/1000;
		long durationInMin = durationInSec/60;
		long durationInHrs = durationInMin/60;
		durationInMin = durationInMin-durationInHrs*60;
		durationInSec = durationInSec-durationInHrs*60*60-durationInMin*60;
		// totalInsertedEvents includes generated import and finish events, not only documents read
		// from the old index.
		String feedback ="Migration done in "+durationInHrs+" hrs "+durationInMin + " min "+durationInSec+ " sec, and there were " + totalInsertedEvents + " events found.";
		LOG.info(feedback);
		return feedback;
	}

	/**
	 * For each old run, events are written in this order: executionStarted, the run's jobStatus
	 * events, its functionalResult events, importStarted and importFinished, then
	 * executionFinished. The per-run log line reports the growth of the global counter since the
	 * run began.
	 */
	private void migrateRuns(URL oldBaseUrl) throws IOException {
		List<Event> startTestRunEvents = getStartOrFinishTestRunEvents(oldBaseUrl, "startTestRun");
		LOG.info("I found "+startTestRunEvents.size() + " start events");
		for (Event startTestRunEvent : startTestRunEvents) {  
			long oldInserted = totalInsertedEvents; 
			LOG.info("Searching events for test run {}", startTestRunEvent.getTestRunId());
			// The start event holds the old run_id under runId (see
			// getStartOrFinishTestRunEvents); that value keys the jobStatus and finishTestRun
			// lookups.
			String runId = (String) startTestRunEvent.get("runId");
			List<Event> jobStatusEvents = getEventsPerRunId(oldBaseUrl, "jobStatus", runId);
			
			Event toInsertStartEvent = startTestRunEvent;
			// With jobStatus events, the first one's properties go in first and the start event's
			// after, so on a shared key the start event wins, and a fresh executionStarted event
			// is built. With none, the start event is inserted as read, since it is already typed
			// executionStarted.
			if(!jobStatusEvents.isEmpty()){
				Map<String, Object> otherProperties = new HashMap<String, Object>();
				otherProperties.putAll(jobStatusEvents.get(0).getProperties());
				otherProperties.putAll(startTestRunEvent.getProperties());
				 toInsertStartEvent = new Event("executionStarted",otherProperties);
			}
			insertEvent(toInsertStartEvent);
			
			//JobStatus events
			insertEvents(jobStatusEvents);
			
			//Results
			migrateResults(oldBaseUrl,  toInsertStartEvent.getTestRunId(), (String) toInsertStartEvent.get("testSpecification"));
			//Import events
			insertCorrespondingImportEvent(toInsertStartEvent);
			//Finish TestRun?
			List<Event> finishTestRunEvents = getEventsPerRunId(oldBaseUrl, "finishTestRun", runId);
			
			Event toInsertFinishEvent = null;
			// Without an old finish document, the finish event is generated from jobStatus data;
			// with neither, compensateMissingFinishedEvent returns null and only a warning is
			// logged.
			if(finishTestRunEvents.isEmpty()){
				LOG.info("No finish event. Will generate one.");
				toInsertFinishEvent = compensateMissingFinishedEvent(runId, jobStatusEvents);
			} else {
				// Same merge order as for the start event: first jobStatus, then the first finish
				// document, whose values win on conflicts; any further finish documents are not
				// used.
				Map<String, Object> otherProperties = new HashMap<String, Object>();
				if (!jobStatusEvents.isEmpty()) {
					otherProperties.putAll(jobStatusEvents.get(0).getProperties());
				}
				otherProperties.putAll(finishTestRunEvents.get(0).getProperties());
				toInsertFinishEvent = new Event("executionFinished",otherProperties);
			}
			if(toInsertFinishEvent != null){
				insertEvent(toInsertFinishEvent);
			}else{
				LOG.warn("Was not able to produce a finishedExecution event for {}", startTestRunEvent.getTestRunId());
			}
			LOG.info("Inserted {} events for run {}",totalInsertedEvents-oldInserted,startTestRunEvent.getTestRunId());
		}
	}

	/**
	 * Writes an importStarted and importFinished pair built from one shared property map, both
	 * using the start event's timestamp for timestamp and lastModified.
	 */
	private void insertCorrespondingImportEvent(Event startEvent) {
		Map<String, Object> otherProperties = new HashMap<String, Object>(); 
		otherProperties.put("runId", startEvent.get("runId"));
		otherProperties.put("timestamp",startEvent.get("timestamp"));
		otherProperties.put("lastModified",startEvent.get("timestamp"));
		otherProperties.put("testSpecification", startEvent.get("testSpecification"));
		insertEvent(new Event("importStarted",otherProperties));
		insertEvent(new Event("importFinished",otherProperties));
	}

	private void insertEvents(List<Event> events) {
		for (Event event : events) {
			insertEvent(event);
		}
	}

	/**
	 * Single write path for every migrated event; the counter rises only after insert returns, so
	 * an insert that throws is not counted.
	 */
	private void insertEvent(Event event) {
		LOG.debug("Insert new event for {} {}",event.getType(),event.getTestRunId());
		eventRepository.insert(event);
		totalInsertedEvents++;				
	}
	

	/**
	 * Builds an executionFinished event in which the copied parameters come from the first
	 * jobStatus event, while testSpecification and timestamp come from the event with the latest
	 * finishedTime. Returns null for an empty list.
	 */
	private Event compensateMissingFinishedEvent(String runId, List<Event> jobStatusEvents) {

		// If there is not finished, let us provoke one.
		if (!jobStatusEvents.isEmpty()) {
			Event lastFinishedJobStatus = getLastFinishTimeEvent(jobStatusEvents);
			Map<String, Object> otherProperties = new HashMap<String, Object>();
			addParameters(otherProperties, jobStatusEvents.get(0));
			otherProperties.put("testSpecification", convertToSimpleName((String) lastFinishedJobStatus.get("testSpecification")));
			otherProperties.put("runId", runId);
			otherProperties.put("timestamp", lastFinishedJobStatus.get("timestamp"));
			Event compensatedFinishEvent = new Event("executionFinished", otherProperties);
			return compensatedFinishEvent;
		}
		return null;
	}
	
	/**
	 * Keeps only the last path segment of ids under Configuration/TestSetDefinitions/, e.g.
	 * Configuration/TestSetDefinitions/teamA/smoke becomes smoke; null and any other value are
	 * returned unchanged.
	 */
	private String convertToSimpleName(String testSpecification){
		if(testSpecification != null && testSpecification.startsWith("Configuration/TestSetDefinitions/")){
			return testSpecification.substring(testSpecification.lastIndexOf("/")+1);
		}
		return testSpecification;
	}
	
	/**
	 * Starts from the first element and moves to a later one only when both finishedTime strings
	 * are present and the later one parses to a larger number, e.g. 100, 300, 200 picks the event
	 * with 300. A non-numeric string makes parseLong throw NumberFormatException; an empty list
	 * gives null.
	 */
	private Event getLastFinishTimeEvent(List<Event> list) {
		Event lastFinishTimeEvent = null;
		for (Event jobStatus : list) {
			if (lastFinishTimeEvent == null) {
				lastFinishTimeEvent = jobStatus;
				continue;
			}
			String lastFinishTimeEventFinishTime = (String) lastFinishTimeEvent.get("finishedTime");
			String jobStatusFinishTime = (String) jobStatus.get("finishedTime");
			if (lastFinishTimeEventFinishTime != null && jobStatusFinishTime!=null && Long.parseLong(lastFinishTimeEventFinishTime) < Long.parseLong(jobStatusFinishTime)) {
				lastFinishTimeEvent = jobStatus;
			}
		}
		return lastFinishTimeEvent;
	}



	/**
	 * Fetches every document of the given old type in one search and keeps three fields, renamed:
	 * testSetId becomes a simplified testSpecification, run_id becomes runId and _ts becomes
	 * timestamp; all other fields are dropped. Hits become executionStarted events, or
	 * executionFinished for finishTestRun. A non-200 status yields an empty list, while
	 * IOExceptions propagate after cleanup.
	 */
	private List<Event> getStartOrFinishTestRunEvents(URL oldBaseUrl, String startOrFinish) throws IOException {
		List<Event> startTestRunEvents = new ArrayList<Event>();
		HttpURLConnection connToOldES = null;
		InputStream inputStream = null;
		try {
			// Uses Elasticsearch URI search with q=type:<name>; size 1000000 caps how many hits
			// one response returns.
			URL oldMappingUrl = new URL(oldBaseUrl, "xltest/_search?q=type:"+startOrFinish+"&size=1000000");
			connToOldES = (HttpURLConnection) oldMappingUrl.openConnection();
			int responseCodeOnOldMappingUrl = connToOldES.getResponseCode();
			if(responseCodeOnOldMappingUrl==200) {
				inputStream = connToOldES.getInputStream();
				JSONObject result = (JSONObject) JsonProviderFactory.createProvider().parse(inputStream);
				// The body is read as the search envelope hits.hits[*]._source; a body without
				// that shape fails on the casts or on a null lookup.
				JSONObject hitsAsObject = (JSONObject) result.get("hits");
				JSONArray realHits = (JSONArray) hitsAsObject.get("hits");
				for(int i=0; i<realHits.size(); i++){
					JSONObject startOrFinishTestRun = (JSONObject) realHits.get(i);
					JSONObject source = (JSONObject) startOrFinishTestRun.get("_source");
					Map<String,Object> otherProperties = new HashMap<>();
					for (String key : source.keySet()) {
						if(key.equals("testSetId")){
							String convertToSimpleName = convertToSimpleName((String) source.get(key));
							otherProperties.put("testSpecification", convertToSimpleName);
						}
						if(key.equals("run_id")){
							otherProperties.put("runId",source.get(key));
						}
						if(key.equals("_ts")){
							otherProperties.put("timestamp",source.get(key));
						}
					}      
					String modernType = "executionStarted";
					if("finishTestRun".equals(startOrFinish))modernType = "executionFinished";
					Event modernEvent = new Event(modernType,otherProperties);
					startTestRunEvents.add(modernEvent);
				}
			}else {
				LOG.error("Could not retrieve instances of the "+startOrFinish+" type");
			}
		}finally {
			if(inputStream!=null) try {inputStream.close();} catch (IOException e) {}
			if(connToOldES!=null) connToOldES.disconnect();
		}
		return startTestRunEvents;
	}

	private void addParameters(Map<String, Object> properties, Event event) {
		for(int i=0; i<propsToCopy.length;i++){
			if(event.hasProperty(propsToCopy[i]))properties.put(propsToCopy[i], event.get(propsToCopy[i]));
		}
	}

	/**
	 * Like getStartOrFinishTestRunEvents but also filters on run_id and keeps every source field,
	 * adding derived fields on top while the old keys such as run_id stay in the map. It serves
	 * the jobStatus and finishTestRun queries alike.
	 */
	private List<Event> getEventsPerRunId(URL oldBaseUrl, String eventType, String testRunId)
			throws IOException {
		List<Event> jobStatusEvents = new ArrayList<Event>();
		// Local to one call, so a test specification is created at most once per run, though later
		// runs with the same name write it again.
		Set<String> alreadyCreatedSpecifications = new HashSet<String>();
		HttpURLConnection connToOldES = null;
		InputStream inputStream = null;
		try {
			URL oldMappingUrl = new URL(oldBaseUrl, "xltest/_search?q=type:"+eventType+"%20AND%20run_id:\""+testRunId+"\"&size=1000000");
			connToOldES = (HttpURLConnection) oldMappingUrl.openConnection();
			int responseCodeOnOldMappingUrl = connToOldES.getResponseCode();
			if(responseCodeOnOldMappingUrl==200) {
				inputStream = connToOldES.getInputStream();
				JSONObject result = (JSONObject) JsonProviderFactory.createProvider().parse(inputStream);
				JSONObject hitsAsObject = (JSONObject) result.get("hits");
				JSONArray realHits = (JSONArray) hitsAsObject.get("hits");
				LOG.info("Have to process "+realHits.size() + " " + eventType +" Events");
				for(int i=0; i<realHits.size(); i++){
					JSONObject startOrFinishTestRun = (JSONObject) realHits.get(i);
					JSONObject source = (JSONObject) startOrFinishTestRun.get("_source");
					Map<String,Object> otherProperties = new HashMap<>(source);
					// testSetDefinition takes precedence over testSetId when both exist.
					if(otherProperties.containsKey("testSetDefinition")) {
						otherProperties.put("testSpecification", convertToSimpleName((String) source.get("testSetDefinition")));
					}else if (otherProperties.containsKey("testSetId")){
						otherProperties.put("testSpecification", convertToSimpleName((String) source.get("testSetId")));;
					}
					if(otherProperties.containsKey("run_id")){
						otherProperties.put("runId",source.get("run_id"));
					}
					// timestamp is always set, and is null when _ts is absent.
					otherProperties.put("timestamp",source.get("_ts"));
					// For finished jobs, duration is _ts minus started, e.g. started 1000 and _ts
					// 4500 give 3500; if either is missing, duration stays 0. The old reason field
					// becomes result.
					if(otherProperties.containsKey("status") && otherProperties.get("status").equals("finished")) {
						Number started = (Number) source.get("started");
						long duration = 0L;
						if(started!=null && source.get("_ts")!=null){
							duration = (((Number)source.get("_ts")).longValue())-(started.longValue());
						}
						otherProperties.put("started", started);
						otherProperties.put("duration",duration);
						otherProperties.put("result",source.get("reason"));
					}
					// testset is kept and a semicolon-separated copy is added as name.
					if(otherProperties.containsKey("testset")) {
						otherProperties.put("name", semicolonSeparate((String) source.get("testset")));
					}
					Event jobStatusEvent = new Event(eventType, otherProperties);
					// Only jobStatus events create repository items: a host when both jenkinsUri
					// and jobName are present, then a test specification linked to that host, or
					// with no host otherwise.
					if("jobStatus".equals(eventType) && jobStatusEvent.hasProperty("testSpecification")){
						String testSpecification = (String) jobStatusEvent.get("testSpecification");
						if(!alreadyCreatedSpecifications.contains(testSpecification)){
							Host host = null;
							if(jobStatusEvent.hasProperty("jenkinsUri") && jobStatusEvent.hasProperty("jobName")){
								host = createJenkinsHostInJcr((String)jobStatusEvent.get("jenkinsUri"), testSpecification,(String)jobStatusEvent.get("jobName"));
							}
							createTestSpecificationInJcr(testSpecification,host);
							alreadyCreatedSpecifications.add(testSpecification);
						}
					}
					jobStatusEvents.add(jobStatusEvent);
				}
			}else {
				LOG.error("Could not retrieve instances of the jobStatus type");
			}	
		}finally {
			if(connToOldES!=null) connToOldES.disconnect();
			if(inputStream!=null) try {inputStream.close();} catch (IOException e) {}
		}
		return jobStatusEvents;
	}
	
	/**
	 * Stores an overthere.JenkinsHost with the id Infrastructure/<spec> Host, e.g.
	 * Infrastructure/smoke Host, taking address and job name from the jobStatus event; the id
	 * depends only on the spec name, so a later event for the same spec overwrites it.
	 */
	private Host createJenkinsHostInJcr(String jenkinsUri,String testSpecification,
			String jobName) {
		// Add a TestHost
				Host host = (Host) DescriptorRegistry.getDescriptor(Type.valueOf("overthere.JenkinsHost")).newInstance("");
				host.setId("Infrastructure/"+testSpecification+" Host");
				host.setProperty("address", jenkinsUri);
				host.setProperty("jobName",jobName);
				repository.createOrUpdate(host);
				LOG.info("New jenkins host created in JCR " + host.getId());
		return host;
	}

	/**
	 * Stores a bol.SlicedFitNesse item under Configuration/TestSpecifications/<name> with fixed
	 * settings: tool name FitNesse, search pattern **, working directory ., command line -,
	 * timeout 0 and importTestResults off; the host is linked only when one was created.
	 */
	private void createTestSpecificationInJcr(String testSpecificationName, Host host) {
			TestSpecification ts = (TestSpecification) DescriptorRegistry.getDescriptor(Type.valueOf("bol.SlicedFitNesse"))
					.newInstance("");
			ts.setId("Configuration/TestSpecifications/" + testSpecificationName);
			ts.setTestToolName("FitNesse");
			ts.setSearchPattern("**");
			ts.setWorkingDirectory(".");
			ts.setProperty("importTestResults",false);
			ts.setProperty("commandLine", "-");
			ts.setProperty("timeout", 0);
			if(host!=null) {
				ts.setHost(host);
			}
			repository.createOrUpdate(ts);
			LOG.info("New test specification created in JCR " + ts.getId());
	}
	
	/**
	 * Turns each result document into a functionalResult event and inserts it at once: run_id and
	 * testset are renamed to runId and name with the old keys removed, a missing duration defaults
	 * to integer 0, and testSpecification is always set to the start event's value. Any exception
	 * is caught and printed, so migrateRuns continues; it ignores the returned count.
	 */
	private int migrateResults(URL oldBaseUrl, UUID testRunId, String testSpecification) {
		HttpURLConnection connToOldES = null;
		InputStream inputStream = null;
		int cnt = 0;
		try {
			// toString gives the dashed UUID form that is matched against run_id.
			URL oldMappingUrl = new URL(oldBaseUrl, "xltest/_search?q=type:result%20AND%20run_id:\""+testRunId.toString()+"\"&size=1000000");
			connToOldES = (HttpURLConnection) oldMappingUrl.openConnection();
			int responseCodeOnOldMappingUrl = connToOldES.getResponseCode();
			if(responseCodeOnOldMappingUrl==200) {
				inputStream = connToOldES.getInputStream();
				JSONObject result = (JSONObject) JsonProviderFactory.createProvider().parse(inputStream);
				JSONObject hitsAsObject = (JSONObject) result.get("hits");
				JSONArray realHits = (JSONArray) hitsAsObject.get("hits");
				LOG.info("Have to process "+realHits.size() + " Result Events");

				for(int i=0; i<realHits.size(); i++){
					JSONObject resultEvent = (JSONObject) realHits.get(i);
					JSONObject source = (JSONObject) resultEvent.get("_source");
					Map<String,Object> otherProperties = new HashMap<String,Object>(source);
					if(otherProperties.containsKey("run_id")){
						otherProperties.put("runId",source.get("run_id"));
						otherProperties.remove("run_id");
					}
					if(otherProperties.containsKey("testset")) {
						otherProperties.put("name", semicolonSeparate((String) source.get("testset")));
						otherProperties.remove("testset");
					}
					if(!otherProperties.containsKey("duration")){
						otherProperties.put("duration", (int)0);
					}
					otherProperties.put("testSpecification", testSpecification);
					
					cnt++;
					Event functionalResult = new Event("functionalResult",otherProperties);
					insertEvent(functionalResult);
				}
			}else {
				LOG.error("Could not retrieve instances of the jobStatus type");
			}	
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			if(connToOldES!=null) connToOldES.disconnect();
			if(inputStream!=null) try {inputStream.close();} catch (IOException e) {}
		}
		return cnt;
	}
	
	/**
	 * replaceAll takes a regex, so the dot is escaped to replace every literal dot, e.g.
	 * Suite.Sub.Test becomes Suite;Sub;Test.
	 */
	private String semicolonSeparate(String fitNesseTestCaseName) {
		return fitNesseTestCaseName.replaceAll("\\.", ";");
	}
}
