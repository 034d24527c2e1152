package com.torrotro.xltest.jmeter;

import static org.apache.commons.lang3.StringEscapeUtils.escapeJson;

/**
 * A failed sample: its start and end time, its error count and, for a failed assertion, the
 * assertion's name and failure message.
 */
public class Summary {
    private final long start;
    private final long end;
    private final int errorCount;
    private final String assertionName;
    private final String failureMessage;

    public Summary(long start, long end, int errorCount) {
        this(start, end, errorCount, null, null);
    }

    public Summary(long start, long end, int errorCount, String assertionName, String failureMessage) {
        this.start = start;
        this.end = end;
        this.errorCount = errorCount;
        this.assertionName = assertionName;
        this.failureMessage = failureMessage;
    }

    @Override
    public String toString() {
        // Hand-built JSON like TestStarted, e.g. {"type":"summary:jmeter","start":1000,"end":1200,"errorCount":1};
        // the assertion keys are only there when they have a value.
        StringBuilder json = new StringBuilder("{\"type\":\"summary:jmeter\"")
                .append(",\"start\":").append(start)
                .append(",\"end\":").append(end)
                .append(",\"errorCount\":").append(errorCount);
        if (assertionName != null) {
            json.append(",\"assertionName\":\"").append(escapeJson(assertionName)).append('"');
        }
        if (failureMessage != null) {
            json.append(",\"failureMessage\":\"").append(escapeJson(failureMessage)).append('"');
        }
        return json.append('}').toString();
    }
}
