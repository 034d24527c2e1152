package com.torrotro.xlt.plugin.api.resultparser;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlt.plugin.api.testrun.Event;

import java.util.List;

/**
 * The parser of a test tool: turns its result files into the events of one or more test runs,
 * one inner list per run.
 */
public interface TestResultParser {

    List<List<Event>> generateEventsFromFiles(List<OverthereFile> files) throws ImportException;
}
