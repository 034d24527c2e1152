/*
 * Builds a performance summary from individual samples. Each call to updateWithSample widens the
 * observed timestamp window and files the elapsed time under ok or not-ok, based on the success
 * string. It also updates the per-category minimum, maximum and counters inherited from the
 * superclass. Duration, means, standard deviations and the overall minimum and maximum are
 * computed on demand from those lists and fields, so they reflect all samples fed so far.
 */
package com.torrotro.xltest.domain;

import com.torrotro.xltest.Statistics;

import java.util.ArrayList;
import java.util.List;

public class SamplingPerformanceResultsSummary extends PerformanceResultsSummary {

    private List<Long> responseTimesOk = new ArrayList<>();
    private List<Long> responseTimesNotOk = new ArrayList<>();

    /**
     * Success is matched as the exact strings "true" or "false"; any other value, including null,
     * adds only to totalNumberOfRequests and to the timestamp window, never to either list or its
     * min, max or count.
     */
    public void updateWithSample(long timeStamp, long elapsed, String success) {
        if (timeStamp < earliestTimestamp) {
            earliestTimestamp = timeStamp;
        }

        if (timeStamp > latestTimestamp) {
            latestTimestamp = timeStamp;
        }

        if("true".equals(success)) {
            responseTimesOk.add(elapsed);
            if (elapsed < minResponseTimeOk) {
                minResponseTimeOk = elapsed;
            }
            if (elapsed > maxResponseTimeOk) {
                maxResponseTimeOk = elapsed;
            }
            totalNumberOfOkRequests++;
        }
        else if("false".equals(success)) {
            responseTimesNotOk.add(elapsed);
            if (elapsed < minResponseTimeNotOk) {
                minResponseTimeNotOk = elapsed;
            }
            if (elapsed > maxResponseTimeNotOk) {
                maxResponseTimeNotOk = elapsed;
            }
            totalNumberOfNotOkRequests++;
        }

        totalNumberOfRequests++;
    }

    @Override
    public int getDuration() {
        // Span between the earliest and latest sample timestamps, narrowed to int; for example,
        // timestamps 1000 and 4500 give 3500.
        return (int) (latestTimestamp - earliestTimestamp);
    }

    @Override
    protected double getStandardDeviation() {
        return calculateStandardDeviation(getAllResponseTimes());
    }

    @Override
    protected double getStandardDeviationOk() {
        return calculateStandardDeviation(responseTimesOk);
    }

    @Override
    protected double getStandardDeviationNotOk() {
        return calculateStandardDeviation(responseTimesNotOk);
    }

    /**
     * Any NaN that Statistics returns for a list is reported as 0, so callers receive a plain
     * number.
     */
    private double calculateStandardDeviation(List<Long> responseTimes) {
        double standardDeviation = Statistics.calculateStandardDeviation(responseTimes);
        return Double.isNaN(standardDeviation) ? 0 : standardDeviation;
    }

    @Override
    protected long getMeanResponseTime() {
        // The mean is truncated toward zero by the long cast; for example, samples 100 and 101
        // give 100.5, reported as 100. With no samples at all the result is 0, not a division.
        return isAllEmpty() ? 0 : (long) Statistics.calculateMean(getAllResponseTimes());
    }

    @Override
    protected long getMeanResponseTimeOk() {
        return responseTimesOk.isEmpty() ? 0 : (long) Statistics.calculateMean(responseTimesOk);
    }

    @Override
    protected long getMeanResponseTimeNotOk() {
        return responseTimesNotOk.isEmpty() ? 0 : (long) Statistics.calculateMean(responseTimesNotOk);
    }

    private boolean isAllEmpty() {
        return responseTimesOk.isEmpty() && responseTimesNotOk.isEmpty();
    }

    /**
     * Builds a new list with the ok times first and then the not-ok times, so the combined
     * statistics never modify either stored list.
     */
    private List<Long> getAllResponseTimes() {
        List<Long> responseTimes = new ArrayList<>();
        responseTimes.addAll(responseTimesOk);
        responseTimes.addAll(responseTimesNotOk);
        return responseTimes;
    }

    @Override
    public long getMinResponseTime() {
        // Takes the smaller of the two per-category minimums, so the value for a category with no
        // samples is whatever that inherited field holds.
        return Math.min(minResponseTimeOk, minResponseTimeNotOk);
    }

    @Override
    protected long getMaxResponseTime() {
        return Math.max(maxResponseTimeOk, maxResponseTimeNotOk);
    }

}
