/*
 * Holds the statistics from one Gatling global-stats report and flattens them into a single map.
 * The report is built fluently: the constructor takes the request counts, and each with* method
 * sets one more metric and returns the same instance for chaining. Three immutable value types
 * carry the pieces: Result for integer total/ok/ko triples, Group for a named bucket with count
 * and percentage, and MeanRequestsPerSec for the same triple held as Number. toMap asks each piece
 * for its own map under its metric name and merges the results.
 */
package com.torrotro.xltest.gatling;

import java.util.HashMap;
import java.util.Map;

public class GatlingGlobalStatsReport {
    private Result numberOfRequests;
    private Result minResponseTime;
    private Result maxResponseTime;
    private Result meanResponseTime;
    private Result standardDeviation;
    private Result percentiles1;
    private Result percentiles2;
    private Group group1;
    private Group group2;
    private Group group3;
    private Group group4;
    /**
     * This field is held as Number rather than int so that a non-integral rate is kept.
     */
    private MeanRequestsPerSec meanNumberOfRequestsPerSecond;

    public GatlingGlobalStatsReport(Result noOfRequests) {
        this.numberOfRequests = noOfRequests;
    }

    public GatlingGlobalStatsReport withMinResponseTime(Result minResponseTime) {
        this.minResponseTime = minResponseTime;
        return this;
    }

    public GatlingGlobalStatsReport withMaxResponseTime(Result maxResponseTime) {
        this.maxResponseTime = maxResponseTime;
        return this;
    }

    public GatlingGlobalStatsReport withMeanResponseTime(Result meanResponseTime) {
        this.meanResponseTime = meanResponseTime;
        return this;
    }

    public GatlingGlobalStatsReport withStandardDeviation(Result standardDeviation) {
        this.standardDeviation = standardDeviation;
        return this;
    }

    public GatlingGlobalStatsReport withPercentiles1(Result percentiles1) {
        this.percentiles1 = percentiles1;
        return this;
    }

    public GatlingGlobalStatsReport withPercentiles2(Result percentiles2) {
        this.percentiles2 = percentiles2;
        return this;
    }

    public GatlingGlobalStatsReport withGroup1(Group group1) {
        this.group1 = group1;
        return this;
    }

    public GatlingGlobalStatsReport withGroup2(Group group2) {
        this.group2 = group2;
        return this;
    }

    public GatlingGlobalStatsReport withGroup3(Group group3) {
        this.group3 = group3;
        return this;
    }

    public GatlingGlobalStatsReport withGroup4(Group group4) {
        this.group4 = group4;
        return this;
    }

    public GatlingGlobalStatsReport withMeanNumberOfRequestsPerSecond(MeanRequestsPerSec meanNumberOfRequestsPerSecond) {
        this.meanNumberOfRequestsPerSecond = meanNumberOfRequestsPerSecond;
        return this;
    }

    /**
     * Every with* setter must have run before this is called, because each field is dereferenced
     * without a null check and an unset one throws NullPointerException. The map from
     * numberOfRequests serves as the accumulator and the others are merged into it; because every
     * root is different, no key overwrites another.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> values = numberOfRequests.toMap("numberOfRequests");
        values.putAll(minResponseTime.toMap("minResponseTime"));
        values.putAll(maxResponseTime.toMap("maxResponseTime"));
        values.putAll(meanResponseTime.toMap("meanResponseTime"));
        values.putAll(standardDeviation.toMap("standardDeviation"));
        values.putAll(percentiles1.toMap("percentiles1"));
        values.putAll(percentiles2.toMap("percentiles2"));
        values.putAll(group1.toMap("group1"));
        values.putAll(group2.toMap("group2"));
        values.putAll(group3.toMap("group3"));
        values.putAll(group4.toMap("group4"));
        values.putAll(meanNumberOfRequestsPerSecond.toMap("meanNumberOfRequestsPerSecond"));
        return values;
    }

    public static class Result {
        private final int total;
        private final int ok;
        private final int ko;

        public Result(int total, int ok, int ko) {
            this.total = total;
            this.ok = ok;
            this.ko = ko;
        }

        /**
         * Keys are the root joined to the field name with a dot, matching the paths the parser
         * reads; for example, new Result(100, 95, 5).toMap("numberOfRequests") gives
         * numberOfRequests.total=100, numberOfRequests.ok=95 and numberOfRequests.ko=5. A new
         * HashMap is returned on each call, so the caller can add entries to it.
         */
        public Map<String, Object> toMap(String root) {
            Map<String, Object> values = new HashMap<>();
            values.put(root + ".total", total);
            values.put(root + ".ok", ok);
            values.put(root + ".ko", ko);
            return values;
        }
    }

    public static class Group {
        private final String name;
        private final int count;
        private final int percentage;

        public Group(String name, int count, int percentage) {
            this.name = name;
            this.count = count;
            this.percentage = percentage;
        }

        /**
         * This uses the same dotted-key scheme as Result, with name, count and percentage under
         * the root, for example group1.name, group1.count and group1.percentage.
         */
        public Map<String, Object> toMap(String root) {
            Map<String, Object> values = new HashMap<>();
            values.put(root + ".name", name);
            values.put(root + ".count", count);
            values.put(root + ".percentage", percentage);
            return values;
        }
    }

    public static class MeanRequestsPerSec {
        private final Number total;
        private final Number ok;
        private final Number ko;

        public MeanRequestsPerSec(Number total, Number ok, Number ko) {
            this.total = total;
            this.ok = ok;
            this.ko = ko;
        }

        /**
         * The stored Number objects go into the map unchanged, so a rate parsed as a decimal stays
         * a decimal here.
         */
        public Map<String, Object> toMap(String root) {
            Map<String, Object> values = new HashMap<>();
            values.put(root + ".total", total);
            values.put(root + ".ok", ok);
            values.put(root + ".ko", ko);
            return values;
        }

    }

}
