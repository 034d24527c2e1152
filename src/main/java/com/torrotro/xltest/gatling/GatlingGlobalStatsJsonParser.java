/*
 * Reads a Gatling global-stats JSON file and turns it into a GatlingGlobalStatsReport. parse
 * checks that the file exists, reads it whole into a string and hands it to one
 * JsonResponseParser. It then pulls each statistic out by dotted path through three helpers that
 * share that parser: result for total/ok/ko integer triples, group for name/count/percentage
 * buckets, and meanRequests for the per-second rate.
 */
package com.torrotro.xltest.gatling;

import com.google.common.io.Files;
import com.torrotro.xltest.utils.JsonResponseParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;

public class GatlingGlobalStatsJsonParser {


    public static GatlingGlobalStatsReport parse(File jsonReport) throws Exception {
        if (!jsonReport.exists()) {
            throw new FileNotFoundException(jsonReport.getAbsolutePath());
        }

        JsonResponseParser parser = new JsonResponseParser();

        // The text is decoded with the platform default charset, so the same file can decode
        // differently on machines with different defaults.
        parser.parse(Files.toString(jsonReport, Charset.defaultCharset()));

        return new GatlingGlobalStatsReport(result(parser, "numberOfRequests"))
                .withMinResponseTime(result(parser, "minResponseTime"))
                .withMaxResponseTime(result(parser, "maxResponseTime"))
                .withMeanResponseTime(result(parser, "meanResponseTime"))
                .withStandardDeviation(result(parser, "standardDeviation"))
                .withPercentiles1(result(parser, "percentiles1"))
                .withPercentiles2(result(parser, "percentiles2"))
                .withGroup1(group(parser, "group1"))
                .withGroup2(group(parser, "group2"))
                .withGroup3(group(parser, "group3"))
                .withGroup4(group(parser, "group4"))
                .withMeanNumberOfRequestsPerSecond(meanRequests(parser, "meanNumberOfRequestsPerSecond"))
                ;
    }

    private static GatlingGlobalStatsReport.Result result(JsonResponseParser parser, String key) {
        // Each path is the metric name plus a suffix, so "minResponseTime" is read as
        // "minResponseTime.total" and so on; a value that is not an Integer fails the cast with
        // ClassCastException.
        int total = (Integer) parser.getValue(key + ".total");
        int ok = (Integer) parser.getValue(key + ".ok");
        int ko = (Integer) parser.getValue(key + ".ko");

        return new GatlingGlobalStatsReport.Result(total, ok, ko);
    }

    private static GatlingGlobalStatsReport.Group group(JsonResponseParser parser, String key) {
        String name = (String) parser.getValue(key + ".name");
        int count = (Integer) parser.getValue(key + ".count");
        int percentage = (Integer) parser.getValue(key + ".percentage");

        return new GatlingGlobalStatsReport.Group(name, count, percentage);
    }

    private static GatlingGlobalStatsReport.MeanRequestsPerSec meanRequests(JsonResponseParser parser, String key) {
        // These are cast to Number rather than Integer, so a fractional rate is accepted as
        // whatever numeric type the parser returns.
        Number total = (Number) parser.getValue(key + ".total");
        Number ok = (Number) parser.getValue(key + ".ok");
        Number ko = (Number) parser.getValue(key + ".ko");

        return new GatlingGlobalStatsReport.MeanRequestsPerSec(total, ok, ko);

    }
}
