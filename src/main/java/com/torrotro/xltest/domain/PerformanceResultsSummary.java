/*
 * Mutable holder of performance figures for one test run. It is filled through setters, or by
 * subclasses through the protected fields, and then turned into one performanceResult event by
 * createPerformanceResultEvent. Minimums start at Long.MAX_VALUE and maximums at 0, so a field
 * that is never set reaches the event with that starting value. The overall min is read through a
 * public getter, and the overall max, mean and standard deviations through protected getters, so a
 * subclass can override them; the ok and ko extremes are read straight from the fields. Extra
 * properties are merged last and can overwrite any computed key.
 */
package com.torrotro.xltest.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PerformanceResultsSummary {

    protected long totalNumberOfRequests = 0;
    protected long totalNumberOfOkRequests = 0;
    protected long totalNumberOfNotOkRequests = 0;

    /**
     * getDuration subtracts the earliest timestamp from the latest, so both need setting before it
     * gives a real span.
     */
    protected long earliestTimestamp = Long.MAX_VALUE;
    protected long latestTimestamp = 0;

    protected long minResponseTime = Long.MAX_VALUE;
    protected long minResponseTimeOk = Long.MAX_VALUE;
    protected long minResponseTimeNotOk = Long.MAX_VALUE;
    protected long maxResponseTime = 0;
    protected long maxResponseTimeOk = 0;
    protected long maxResponseTimeNotOk = 0;
    /**
     * Private, so subclasses reach the means and deviations only through the protected getters and
     * public setters.
     */
    private long meanResponseTime = 0;
    private long meanResponseTimeOk = 0;
    private long meanResponseTimeNotOk = 0;

    private double standardDeviation = 0.0;
    private double standardDeviationOk = 0.0;
    private double standardDeviationNotOk = 0.0;

    /**
     * setOtherProperties swaps in the caller's own map. Its entries are merged into the event
     * after every computed key, so an entry such as minResponseTime.total overrides the computed
     * value.
     */
    private Map<String, Object> otherProperties = new HashMap<String, Object>();

    /**
     * Latest minus earliest timestamp, cast to int. If neither timestamp was set, 0 -
     * Long.MAX_VALUE is -9223372036854775807, whose low 32 bits give 1. A span above
     * Integer.MAX_VALUE ms, about 24.8 days, also wraps.
     */
    public int getDuration() {
        return (int) (latestTimestamp - earliestTimestamp);
    }

    /**
     * Writes every count and statistic under the given run id with a fresh timestamp. Unset
     * minimums appear as Long.MAX_VALUE, not the -1 that Event's getters use for absence. Neither
     * the duration nor the earliest and latest timestamps are written.
     */
    public Event createPerformanceResultEvent(UUID testRunId) {
        return Event.withRunId(testRunId, Event.PERFORMANCE_RESULT)
                .setTotalNumberOfRequests(totalNumberOfRequests)
                .setTotalNumberOfOkRequests(totalNumberOfOkRequests)
                .setTotalNumberOfNotOkRequests(totalNumberOfNotOkRequests)
                .setMinResponseTime(getMinResponseTime())
                .setMinResponseTimeOk(minResponseTimeOk)
                .setMinResponseTimeNotOk(minResponseTimeNotOk)
                .setMaxResponseTime(getMaxResponseTime())
                .setMaxResponseTimeOk(maxResponseTimeOk)
                .setMaxResponseTimeNotOk(maxResponseTimeNotOk)
                .setMeanResponseTime(getMeanResponseTime())
                .setMeanResponseTimeOk(getMeanResponseTimeOk())
                .setMeanResponseTimeNotOk(getMeanResponseTimeNotOk())
                .setStandardDeviation(getStandardDeviation())
                .setStandardDeviationOk(getStandardDeviationOk())
                .setStandardDeviationNotOk(getStandardDeviationNotOk())
                .updateWithProperties(otherProperties);
    }

    protected long getMaxResponseTime() {
        return maxResponseTime;
    }

    protected double getStandardDeviation() {
        return standardDeviation;
    }

    protected double getStandardDeviationOk() {
        return standardDeviationOk;
    }

    protected double getStandardDeviationNotOk() {
        return standardDeviationNotOk;
    }

    protected long getMeanResponseTime() {
        return meanResponseTime;
    }

    protected long getMeanResponseTimeOk() {
        return meanResponseTimeOk;
    }

    protected long getMeanResponseTimeNotOk() {
        return meanResponseTimeNotOk;
    }

    public void setTotalNumberOfRequests(long totalNumberOfRequests) {
        this.totalNumberOfRequests = totalNumberOfRequests;
    }

    public void setTotalNumberOfOkRequests(long totalNumberOfOkRequests) {
        this.totalNumberOfOkRequests = totalNumberOfOkRequests;
    }

    public void setTotalNumberOfNotOkRequests(long totalNumberOfNotOkRequests) {
        this.totalNumberOfNotOkRequests = totalNumberOfNotOkRequests;
    }

    public void setEarliestTimestamp(long earliestTimestamp) {
        this.earliestTimestamp = earliestTimestamp;
    }

    public void setLatestTimestamp(long latestTimestamp) {
        this.latestTimestamp = latestTimestamp;
    }

    public void setMinResponseTimeOk(long minResponseTimeOk) {
        this.minResponseTimeOk = minResponseTimeOk;
    }

    public void setMinResponseTimeNotOk(long minResponseTimeNotOk) {
        this.minResponseTimeNotOk = minResponseTimeNotOk;
    }

    public void setMaxResponseTimeOk(long maxResponseTimeOk) {
        this.maxResponseTimeOk = maxResponseTimeOk;
    }

    public void setMaxResponseTimeNotOk(long maxResponseTimeNotOk) {
        this.maxResponseTimeNotOk = maxResponseTimeNotOk;
    }

    public void setMeanResponseTime(long meanResponseTime) {
        this.meanResponseTime = meanResponseTime;
    }

    public void setMeanResponseTimeOk(long meanResponseTimeOk) {
        this.meanResponseTimeOk = meanResponseTimeOk;
    }

    public void setMeanResponseTimeNotOk(long meanResponseTimeNotOk) {
        this.meanResponseTimeNotOk = meanResponseTimeNotOk;
    }

    public void setStandardDeviation(double standardDeviation) {
        this.standardDeviation = standardDeviation;
    }

    public void setStandardDeviationOk(double standardDeviationOk) {
        this.standardDeviationOk = standardDeviationOk;
    }

    public void setStandardDeviationNotOk(double standardDeviationNotOk) {
        this.standardDeviationNotOk = standardDeviationNotOk;
    }

    public void setMinResponseTime(long minResponseTime) {
        this.minResponseTime = minResponseTime;
    }

    public void setMaxResponseTime(long maxResponseTime) {
        this.maxResponseTime = maxResponseTime;
    }

    /**
     * Public, unlike the overall max, mean and deviation getters, which are protected.
     */
    public long getMinResponseTime() {
        return minResponseTime;
    }

    public void setOtherProperties(Map<String, Object> otherProperties) {
        this.otherProperties = otherProperties;
    }
}
