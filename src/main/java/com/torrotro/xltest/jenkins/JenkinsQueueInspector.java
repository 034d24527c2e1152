/*
 * Finds one parameterised build of a Jenkins job by the name/value pair it carries, then follows
 * it until it finishes. A match is looked for first among the job's builds and otherwise in the
 * build queue, and the result is then polled through the Jenkins JSON API. waitForJobToFinish does
 * all of this in one blocking call. getJobStatus does one step per call and keeps buildNumber,
 * slaveName and timeoutTime in fields, so each later call picks up where the previous one stopped.
 * When waitForJobToFinish is interrupted, cancelJobOnJenkins removes the queue item or stops the
 * running build.
 */
package com.torrotro.xltest.jenkins;

import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JenkinsQueueInspector {
    private static final Logger LOG = LoggerFactory.getLogger(JenkinsQueueInspector.class.getName());
    public static final String SUCCESS = "SUCCESS";
    public static final String UNSTABLE = "UNSTABLE";
    /**
     * Millisecond durations used to compute timeoutTime.
     */
    public static final int MINUTE = 60 * 1000;
    public static final int ONE_HOUR = 3600 * 1000;
    public static final String XL_TEST_RUN_ID = "XL_TEST_RUN_ID";
    public static final int BUILD_SUCCESS = 0; // Jenkins Job was executed successfully
    public static final int BUILD_UNSTABLE = 1; //  Jenkins Job was unstable but considered ok
    public static final int BUILD_FAILURE = 2;  // Jenkins Job was not successful
    public static final int BUILD_TIMEOUT = 3;  // The Job was canceled since it did not finish within the set TimeOut
    public static final int BUILD_JENKINS_ERROR = 4; // Something went wrong on the Jenkins side of things
    public static final int BUILD_STILL_RUNNING = -1; // A Jenkins job cannot have this status code. Its only produced from our own side
    /**
     * Reads the top-level result field of a build. While a build is still running Jenkins reports
     * no result, and the callers treat the resulting null as still running.
     */
    static final JsonPath BUILD_XLTEST_RESULT = JsonPath.compile("$.result");
    private final String uniqueIdParameterName;
    private final String uniqueId;
    private final String jobName;
    private final URL jenkinsBaseUrl;
    private final JenkinsRequest jenkinsRequest;

    /**
     * Stays null until a matching build is found. buildResult and stopBuild put it into their URL
     * paths, so it must be set before they are called.
     */
    private Number buildNumber;
    private String slaveName;
    /**
     * Each non-200 answer costs a 500 ms sleep, so 120 retries give about a minute of failing
     * responses before an exception is thrown.
     */
    private int nrOfJobsInQueueRetries = 120;
    /**
     * Absolute deadline in epoch milliseconds. It is set only once the build has been found.
     */
    private long timeoutTime;

    public JenkinsQueueInspector(URL jenkinsBaseUrl, String job, String username, String password, String uniqueIdParameterName, String uniqueId) {
        this.jenkinsBaseUrl = jenkinsBaseUrl;
        this.jobName = job;
        this.uniqueIdParameterName = uniqueIdParameterName;
        this.uniqueId = uniqueId;
        // A null or empty username yields an unauthenticated request, and the password is then
        // ignored.
        this.jenkinsRequest = Strings.isNullOrEmpty(username) ? new JenkinsRequest() : new JenkinsRequest(username, password);
    }

    public JenkinsQueueInspector(URL jenkinsBaseUrl, String job, JenkinsRequest jenkinsRequest, String uniqueIdParameterName, String uniqueId) {
        this.jenkinsBaseUrl = jenkinsBaseUrl;
        this.jobName = job;
        this.uniqueIdParameterName = uniqueIdParameterName;
        this.uniqueId = uniqueId;
        this.jenkinsRequest = jenkinsRequest;
    }

    public int inspectNumberOfJobsInBuildQueue() throws Exception {
        // Locks on the class object, so queue queries from every instance in the JVM run one at a
        // time.
        synchronized (getClass()) {
            StatusCodeAndContent statusCodeAndContent = null;
            // If the retry count is zero or negative the loop never runs, the response stays null,
            // and the unknown-statuscode exception is thrown.
            int retries = nrOfJobsInQueueRetries;

            while (retries > 0) {
                statusCodeAndContent = jenkinsRequest.httpGetRequest(new URL(jenkinsBaseUrl, "queue/api/json"));
                --retries;
                if (statusCodeAndContent.statusCode == 200) {
                    int numberOfItemsInQueue = statusCodeAndContent.pathCount("items");
                    LOG.debug("found {} jobs waiting in the queue", numberOfItemsInQueue);
                    return numberOfItemsInQueue;
                } else {
                    Thread.sleep(500);
                }
            }
            if (statusCodeAndContent != null) {
                throw new JenkinsConnectionException("Calling Jenkins failed with statuscode " + statusCodeAndContent.statusCode);
            } else {
                throw new JenkinsConnectionException("Calling Jenkins failed with unknown statuscode");
            }
        }
    }

    public String getSlaveName() {
        return slaveName;
    }

    public Number getBuildNumber() {
        return buildNumber;
    }

    /**
     * Returns the queue id of the waiting item whose parameters carry the unique id. It returns
     * null both when no item matches and when Jenkins answers with anything but 200.
     */
    public Number getQueueIdForBuildWithUniqueId() throws IOException {
        // The tree filter limits the answer to item ids and their parameter actions, which is all
        // the extraction reads.
        URL getQueue = new URL(jenkinsBaseUrl, "queue/api/json?tree=items[id,actions[parameters[*]]]");
        StatusCodeAndContent statusCodeAndContent = jenkinsRequest.httpGetRequest(getQueue);
        if (statusCodeAndContent.statusCode != 200) {
            LOG.warn("Calling {} did return status code {}: {}", getQueue, statusCodeAndContent.statusCode, statusCodeAndContent.json);
            return null;
        }
        return extractQueueIdFromBuildQueue((Map<String, List<Map<String, Object>>>) statusCodeAndContent.json);
    }

    /**
     * Any status below 400 counts as cancelled, including redirects.
     */
    public boolean cancelQueuedBuild(Number queueId) throws Exception {
        URL cancelItem = new URL(jenkinsBaseUrl, "queue/cancelItem?id=" + queueId);
        StatusCodeAndContent statusCodeAndContent = jenkinsRequest.httpPostRequest(cancelItem);
        return statusCodeAndContent.statusCode < 400;
    }

    /**
     * Returns null only on a non-200 answer. When no build matches it still returns a pair whose
     * number is null, which is why getBuildNumberAndSlave checks the number as well.
     */
    public NumberSlavePair getNumberAndSlaveForBuildWithUniqueId() throws IOException {
        URL getBuilds = new URL(jenkinsBaseUrl, "job/" + escape(jobName) + "/api/json?tree=builds[number,result,url,builtOn,actions[parameters[*]]]");
        StatusCodeAndContent statusCodeAndContent = jenkinsRequest.httpGetRequest(getBuilds);
        if (statusCodeAndContent.statusCode != 200) {
            LOG.warn("Calling {} did return status code {}: {}", getBuilds, statusCodeAndContent.statusCode, statusCodeAndContent.json);
            return null;
        }
        // Both extractions stop at the first matching build in the same list, so the number and
        // the node name belong to the same build.
        Number buildNumber = extractBuildNumberFromJob((Map<String, List<Map<String, Object>>>) statusCodeAndContent.json);
        String slaveName = extractSlaveFromJob((Map<String, List<Map<String, Object>>>) statusCodeAndContent.json);

        return new NumberSlavePair(buildNumber, slaveName);
    }

    /**
     * Guava's fragment escaper turns a space into %20 but leaves "/" as it is.
     */
    private String escape(String raw) throws UnsupportedEncodingException {
        return UrlEscapers.urlFragmentEscaper().escape(raw);
    }

    /**
     * Checks if finding the Jenkins build number by parameter would work in a reasonable amount of time.
     *
     * @return Jenkins Build number and slave of the build carrying our unique id, or null when giving up
     */
    public NumberSlavePair waitForBuildNumber() throws Exception {
        // Poll job queue or builds of the Jenkins job and try find the unique id
        // which was injected as a parameter in the job.
        int retries = 360; // 360*5 seconds = 30 minutes
        while (retries > 0) {
            --retries;
            NumberSlavePair pair = getBuildNumberAndSlave();
            if (pair != null) {
                return pair;
            } else {
                // Also sleeps after the last failed attempt, so giving up takes about 30 minutes
                // plus the time spent on requests.
                Thread.sleep(5000);
            }
        }

        LOG.error("Finding Jenkins Job for URL {} failed dramatically. We retried 360 times and now give up", uniqueId);
        return null;
    }

    /**
     * Makes one lookup attempt and returns null whenever no running build matches. The queue
     * lookup only chooses which message is logged.
     */
    public NumberSlavePair getBuildNumberAndSlave() throws IOException {
        // First check if the job is already running
        NumberSlavePair pair = getNumberAndSlaveForBuildWithUniqueId();
        if (pair != null && pair.getNumber() != null) {
            LOG.debug("Found Job with XL_TEST_RUN_ID={}. It is: {}", uniqueId, pair.getNumber());
            return pair;
        } else {
            // Check if the job is waiting in the queue
            Number queueId = getQueueIdForBuildWithUniqueId();
            if (queueId != null) {
                LOG.debug("Found no Job with XL_TEST_RUN_ID={}. Will retry as we found it in the Queue with id: {}", uniqueId, queueId);
            } else {
                LOG.debug("Found no Job with XL_TEST_RUN_ID={}. It is also not in the Queue. We blame Jenkins. Will retry anyway.", uniqueId);
            }
        }
        return null;
    }

    /**
     * For build 42 of job "my job", the request path is
     * job/my%20job/42/api/json?tree=number,result. Returns null on a non-200 answer or while
     * Jenkins reports no result.
     */
    public String buildResult() throws IOException {
        URL getBuild = new URL(jenkinsBaseUrl, "job/" + escape(jobName) + "/" + buildNumber + "/api/json?tree=number,result");
        StatusCodeAndContent statusCodeAndContent = jenkinsRequest.httpGetRequest(getBuild);
        if (statusCodeAndContent.statusCode != 200) {
            LOG.warn("Calling {} did return status code {}: {}", getBuild, statusCodeAndContent.statusCode, statusCodeAndContent.json);
            return null;
        }
        return BUILD_XLTEST_RESULT.<String>read(statusCodeAndContent.json);
    }

    public int waitForJobToFinish(int timeOutInMinutes) throws Exception {
        LOG.info("Job {} for run {} is waiting in the build queue", jobName, uniqueId);
        try {
            NumberSlavePair numberSlavePair = waitForBuildNumber();
            if (numberSlavePair == null) {
                LOG.error("Jenkins Queue Inspector gave up. No clue what to do here");
                return BUILD_JENKINS_ERROR;
            }
            buildNumber = numberSlavePair.getNumber();
            this.slaveName = numberSlavePair.getSlave();
            // The deadline counts from the moment the build is found, not from when it was queued.
            // A timeout of 15 gives 900000 ms, and any value of zero or less gives one hour.
            timeoutTime = System.currentTimeMillis() + (timeOutInMinutes > 0 ? timeOutInMinutes * MINUTE : ONE_HOUR);
            if (LOG.isInfoEnabled()) {
                LOG.info("Job {} for run {} with time out {} should finish before {}", jobName, uniqueId, timeOutInMinutes, new Date(timeoutTime));
            }

            String buildResultString;
            // Stops as soon as a result arrives or the deadline passes. The assignment inside the
            // condition keeps the last result read.
            while ((buildResultString = buildResult()) == null && !timedOut()) {
                sleepOnIt();
            }
            // Tested again instead of checking the result, so a result that arrives after the
            // deadline still ends as a timeout and triggers a stop request.
            if (timedOut()) {
                LOG.info("Job {} for run {} with time out {} just timed out", jobName, uniqueId, timeOutInMinutes);
                stopBuild();
                return BUILD_TIMEOUT;
            }

            // Only SUCCESS maps to BUILD_SUCCESS here, so UNSTABLE yields BUILD_FAILURE, whereas
            // getJobStatus returns BUILD_UNSTABLE for it.
            if (!SUCCESS.equals(buildResultString)) {
                LOG.info("Job {} for run {} did not finish successfully", jobName, uniqueId);
                return BUILD_FAILURE;
            }
            LOG.info("Job {} for run {} did finish successfully", jobName, uniqueId);
            return BUILD_SUCCESS;
        } catch (InterruptedException e) {
            cancelJobOnJenkins();
            throw e;
        }
    }

    /**
     * Non-blocking: the caller calls it repeatedly. Calls return BUILD_STILL_RUNNING until the
     * build is found; later calls skip the lookup and only fetch the result.
     */
    public int getJobStatus(int timeOutInMinutes) throws IOException {
        if (buildNumber == null) {
            NumberSlavePair numberSlavePair = getBuildNumberAndSlave();
            if (numberSlavePair == null) {
                // Still waiting in the queue
                return BUILD_STILL_RUNNING;
            } else {
                buildNumber = numberSlavePair.getNumber();
                this.slaveName = numberSlavePair.getSlave();
                timeoutTime = System.currentTimeMillis() + (timeOutInMinutes > 0 ? timeOutInMinutes * MINUTE : ONE_HOUR);
            }
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("Job {} for run {} with time out {} should finish before {}", jobName, uniqueId, timeOutInMinutes, new Date(timeoutTime));
        }

        // The result is fetched before the deadline check, so a result that arrives after the
        // deadline still yields BUILD_TIMEOUT and a stop request.
        String buildResultString = buildResult();
        if (timedOut()) {
            LOG.info("Job {} for run {} with time out {} just timed out", jobName, uniqueId, timeOutInMinutes);
            stopBuild();
            return BUILD_TIMEOUT;
        }

        if (buildResultString == null) {
            // Still running
            return BUILD_STILL_RUNNING;
        }

        if (SUCCESS.equals(buildResultString)) {
            LOG.info("Job {} for run {} did finish successfully", jobName, uniqueId);
            return BUILD_SUCCESS;
        } else if (UNSTABLE.equals(buildResultString)) {
            LOG.info("Job {} for run {} did finish but is unstable", jobName, uniqueId);
            return BUILD_UNSTABLE;
        } else {
            LOG.info("Job {} for run {} did not finish successfully", jobName, uniqueId);
            return BUILD_FAILURE;
        }
    }

    /**
     * Strictly later than the deadline. timeoutTime is 0 until it is set, which would count as
     * timed out.
     */
    private boolean timedOut() {
        return System.currentTimeMillis() > timeoutTime;
    }

    private void sleepOnIt() throws InterruptedException {
        Thread.sleep(5000); // sleep for 5 seconds
    }

    public void stopBuild() throws IOException {
        // Sent through jenkinsRequest, with its credentials. A non-200 answer is only logged.
        URL stopBuildUrl = new URL(jenkinsBaseUrl, "job/" + escape(jobName) + "/" + buildNumber + "/stop");
        StatusCodeAndContent statusCodeAndContent = jenkinsRequest.httpPostRequest(stopBuildUrl);
        if (statusCodeAndContent.statusCode != 200) {
            LOG.warn("Calling {} did return status code {}: {}",
                    stopBuildUrl, statusCodeAndContent.statusCode, statusCodeAndContent.json);
        }
    }

    /**
     * Tries the queue first, and stops the running build only when no queue item was found or
     * cancelling it failed. Errors in either phase are logged, never rethrown.
     */
    protected void cancelJobOnJenkins() {
        Number queueId = null;
        try {
            // Remove the build from the Jenkins queue
            queueId = getQueueIdForBuildWithUniqueId();
            if (queueId != null) {
                if (cancelQueuedBuild(queueId)) {
                    return;
                }
            }
        } catch (Exception e) {
            LOG.error("Unable to remove build {} from queue", queueId, e);
        }

        try {
            if (buildNumber == null) {
                // May block for up to about 30 minutes through waitForBuildNumber's polling.
                buildNumber = waitForBuildNumber().getNumber();
            }
            if (buildNumber != null) {
                stopBuild();
            }
        } catch (Exception e) {
            LOG.error("Unable to stop build {}/{}", jobName, buildNumber, e);
        }
    }

    Number extractQueueIdFromBuildQueue(Map<String, List<Map<String, Object>>> queue) {
        return (Number) extractIdFromJenkinsResponse(queue, "items", "id");
    }

    Number extractBuildNumberFromJob(Map<String, List<Map<String, Object>>> builds) {
        return (Number) extractIdFromJenkinsResponse(builds, "builds", "number");
    }

    String extractSlaveFromJob(Map<String, List<Map<String, Object>>> builds) {
        return (String) extractIdFromJenkinsResponse(builds, "builds", "builtOn");
    }

    @SuppressWarnings("unchecked")
    private Object extractIdFromJenkinsResponse(Map<String, List<Map<String, Object>>> builds, String keyName, String idName) {
        for (Map<String, Object> build : builds.get(keyName)) {
            List<Map<String, List<Map<String, String>>>> actions = (List<Map<String, List<Map<String, String>>>>) build.get("actions");
            if (actions == null || actions.size() == 0) {
                continue;
            }
            for (Map<String, List<Map<String, String>>> action : actions) {
                List<Map<String, String>> params = action.get("parameters");
                if (params == null || params.size() == 0) {
                    continue;
                }
                for (Map<String, String> kv : params) {
                    if (uniqueIdParameterName.equals(kv.get("name")) && uniqueId.equals(kv.get("value"))) {
                        return build.get(idName);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Applies to later calls of inspectNumberOfJobsInBuildQueue. A value of zero or less makes
     * that call throw at once.
     */
    public void setNrOfJobsInQueueRetries(int retries) {
        nrOfJobsInQueueRetries = retries;
    }
}
