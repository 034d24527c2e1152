package com.torrotro.xltest.gatling;

import com.google.common.base.Splitter;

import java.util.List;

/**
 * One tab-separated record of a Gatling 2 simulation.log:
 * RUN, simulation class, simulation id, start, description, version;
 * USER, scenario, user id, START|END, start, end;
 * REQUEST, scenario, user id, groups, name, request start, request end, response start,
 * response end, status, message.
 */
public class Line {
    private final String simulationName;
    private final long startTime;
    private final long endTime;

    private Line(String simulationName, long startTime, long endTime) {
        this.simulationName = simulationName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Throws IllegalArgumentException for a missing line or one of another form.
     */
    public static Line parseLine(String line) {
        if (line == null) {
            throw new IllegalArgumentException("simulation.log has no RUN line and no last record");
        }
        List<String> fields = Splitter.on('\t').splitToList(line);
        try {
            switch (fields.get(0)) {
                case "RUN":
                    long start = Long.parseLong(fields.get(3));
                    return new Line(fields.get(1), start, start);
                case "USER":
                    return new Line(null, Long.parseLong(fields.get(4)), Long.parseLong(fields.get(5)));
                case "REQUEST":
                    return new Line(null, Long.parseLong(fields.get(5)), Long.parseLong(fields.get(8)));
                default:
                    throw new IllegalArgumentException("Not a simulation.log record: " + line);
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            throw new IllegalArgumentException("Not a simulation.log record: " + line, e);
        }
    }

    public String getSimulationName() {
        return simulationName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
