/*
 * Queries a Jenkins server's JSON API about its build queue and about the builds of one job, and
 * sends cancel and stop requests. Each method uses a fresh JsonOverHttpHelper, so no HTTP state is
 * shared between calls; the only field is the base URL. A build is identified by the XLTEST_URL
 * parameter it was started with. The three extract methods all go through
 * extractIdFromJenkinsResponse and differ only in which list they scan and which field they
 * return.
 */
package com.torrotro.xltest.jenkins;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.JsonProviderFactory;
import com.torrotro.xltest.utils.JsonOverHttpHelper;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JenkinsQueueInspector {

    private static final Logger LOG = LoggerFactory.getLogger(JenkinsQueueInspector.class.getName());

	/**
	 * Parameter name that is set when a job is scheduled and is later matched here to find that
	 * job's queue item or build.
	 */
	public static final String XLTEST_URL = "XLTEST_URL";

    /**
     * Compiled once and reused by every buildResult call.
     */
    static final JsonPath BUILD_XLTEST_RESULT = JsonPath.compile("$.result");

	private URL jenkinsBaseUrl;

	public JenkinsQueueInspector(URL jenkinsBaseUrl) {
		this.jenkinsBaseUrl = jenkinsBaseUrl;
	}

	/**
	 * Returns the helper's count of the items path from the last response, after up to 1200
	 * attempts with a 500 ms pause after each failure, which is about 10 minutes at most.
	 */
	public int inspectNumberOfJobsInBuildQueue() throws Exception {
        JsonOverHttpHelper httpHelper = new JsonOverHttpHelper();
        int statuscode = -1;
        int retries = 1200;
        while (statuscode != 200 && retries > 0) {
            httpHelper.httpGetRequest(jenkinsBaseUrl.toString() + "/queue/api/json");
            statuscode = httpHelper.statusCode();
            retries--;
            if (statuscode != 200) {
                Thread.sleep(500);
            }
        }


        // Reached after a 200 or after all retries are used up; in the second case the count comes
        // from the last failing response.
        int numberOfItemsInQueue = httpHelper.pathCount("items");
		LOG.debug("found " + numberOfItemsInQueue + " jobs waiting in the queue");
		return numberOfItemsInQueue;
	}

    /**
     * Returns null on a non-200 status or when no queue item carries the given URL.
     */
    public Number getQueueIdForBuildWithXlTestUrl(String xlTestUrl) throws Exception {
        JsonOverHttpHelper httpHelper = new JsonOverHttpHelper();

        // The tree filter limits the reply to item ids and their action parameters, which is all
        // the extractor reads.
        String url = jenkinsBaseUrl.toString() + "/queue/api/json?tree=items[id,actions[parameters[*]]]";
        httpHelper.httpGetRequest(url);
        if (httpHelper.statusCode() != 200) {
            LOG.warn("Calling " + url + " did return status code " + httpHelper.statusCode() + ": " + httpHelper.content());
            return null;
        }
        return extractQueueIdFromBuildQueue(httpHelper.content(), xlTestUrl);
    }


    public boolean cancelQueuedBuild(Number id) throws Exception {
        JsonOverHttpHelper httpHelper = new JsonOverHttpHelper();
        httpHelper.httpPostRequest(jenkinsBaseUrl.toString() + "/queue/cancelItem?id=" + id, "");
        // Any status below 400 counts as accepted, so a redirect also returns true.
        return httpHelper.statusCode() < 400;
    }


    /**
     * Returns null on a non-200 status; otherwise returns a pair whose number and node are null
     * while no build with that URL exists yet.
     */
    public NumberSlavePair getNumberForBuildWithXlTestUrl(String jobName, String xlTestUrl) throws Exception {
        JsonOverHttpHelper httpHelper = new JsonOverHttpHelper();
        String url = jenkinsBaseUrl.toString() + "/job/" + jobName + "/api/json?tree=builds[number,result,url,builtOn,actions[parameters[*]]]";

        httpHelper.httpGetRequest(url);
        String content = httpHelper.content();
        if (httpHelper.statusCode() != 200) {
            LOG.warn("Calling " + url + " did return status code " + httpHelper.statusCode() + ": " + content);
            return null;
        }
        Number buildNumber = extractBuildNumberFromJob(content, xlTestUrl);
        String slave = extractSlaveFromJob(content, xlTestUrl);

        return new NumberSlavePair(buildNumber, slave);
    }

	/**
	 * Up to 360 attempts, 5 seconds apart, which is about 30 minutes; returns null if no build
	 * number appears.
	 */
	public NumberSlavePair waitForNumberForBuildWithXlTestUrl(String jobName, String xlTestUrl) throws Exception {
		int retries = 60 * 6;
		while (retries > 0) {
            retries--;
            NumberSlavePair numberSlavePair = getNumberForBuildWithXlTestUrl(jobName, xlTestUrl);
			if (numberSlavePair != null && numberSlavePair.getNumber() != null) {
                LOG.debug("Finding Jenkins Job for URL " + xlTestUrl + " succeeded. It is: " + numberSlavePair.getNumber());
				return numberSlavePair;
			}

            // The queue lookup only chooses the log message; both branches wait the same 5
            // seconds.
            Number queueIdForBuildWithXlTestUrl = getQueueIdForBuildWithXlTestUrl(xlTestUrl);
            if (queueIdForBuildWithXlTestUrl != null) {
                LOG.debug("Finding Jenkins Job for URL " + xlTestUrl + " failed. Will retry in 5 seconds as we found it in the Queue with id: " + queueIdForBuildWithXlTestUrl);
                Thread.sleep(5 * 1000);
            } else {
                LOG.debug("Finding Jenkins Job for URL " + xlTestUrl + " failed. It is also not in the Queue. We blame Jenkins. Will retry in 5 seconds anyway");
                Thread.sleep(5 * 1000);
            }
		}

        LOG.error("Finding Jenkins Job for URL " + xlTestUrl + " failed dramatically. We retried 360 times and now give up");
		return null;
	}

	/**
	 * Returns the build's result field, or null on a non-200 status; callers treat null as "not
	 * finished yet".
	 */
	public String buildResult(String jobName, Number buildNumber) throws Exception {
        JsonOverHttpHelper httpHelper = new JsonOverHttpHelper();
		String url = jenkinsBaseUrl.toString() + "/job/" + jobName + "/" + buildNumber + "/api/json?tree=number,result";
        httpHelper.httpGetRequest(url);
        if (httpHelper.statusCode() != 200) {
            LOG.warn("Calling " + url + " did return status code " + httpHelper.statusCode() + ": " + httpHelper.content());
            return null;
        }
        return BUILD_XLTEST_RESULT.read(httpHelper.content());
	}

	public void stopBuild(String jobName, Number buildNumber) throws Exception {
        JsonOverHttpHelper httpHelper = new JsonOverHttpHelper();
        String url = jenkinsBaseUrl.toString() + "/job/" + jobName + "/" + buildNumber + "/stop";
        httpHelper.httpPostRequest(url, "");
        // A failed stop is only logged, so callers are never told about it.
        if (httpHelper.statusCode() != 200) {
            LOG.warn("Calling " + url + " did return status code " + httpHelper.statusCode() + ": " + httpHelper.content());
        }
    }

    Number extractQueueIdFromBuildQueue(String json, String xlTestUrl) {
        return (Number) extractIdFromJenkinsResponse(json, xlTestUrl, "items", "id");
    }

    Number extractBuildNumberFromJob(String json, String xlTestUrl) {
        return (Number) extractIdFromJenkinsResponse(json, xlTestUrl, "builds", "number");
    }

    String extractSlaveFromJob(String json, String xlTestUrl) {
        return (String) extractIdFromJenkinsResponse(json, xlTestUrl, "builds", "builtOn");
    }

    /**
     * Walks the groupName list in response order and returns idName from the first entry whose
     * first action has a parameter named XLTEST_URL with a value equal to xlTestUrl. Entries with
     * no actions or no parameters are skipped; null means no match.
     */
    private Object extractIdFromJenkinsResponse(String json, String xlTestUrl, String groupName, String idName) {
        Map<String, List<Map<String, Object>>> builds = (Map<String, List<Map<String, Object>>>) JsonProviderFactory.createProvider().parse(json);

        for (Map<String, Object> build : builds.get(groupName)) {
            List<Map<String, List<Map<String, String>>>> actions = (List<Map<String, List<Map<String, String>>>>) build.get("actions");
            if (actions == null || actions.size() == 0) continue;
            // Only the first action is searched for parameters.
            List<Map<String, String>> parameters = actions.get(0).get("parameters");
            if (parameters == null || parameters.size() == 0) continue;
            for (Map<String, String> parameter : parameters) {
                if (XLTEST_URL.equals(parameter.get("name")) && xlTestUrl.equals(parameter.get("value"))) {
                    return build.get(idName);
                }
            }
        }
        return null;
    }
}
