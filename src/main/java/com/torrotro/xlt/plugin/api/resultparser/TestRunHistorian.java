package com.torrotro.xlt.plugin.api.resultparser;

/**
 * What a parser may ask about the earlier runs of the test specification it imports for.
 */
public interface TestRunHistorian {

    /**
     * The tested-at time of the latest imported run, 0 if there is none.
     */
    long timeOfLatestTestRun();

    /**
     * Whether a run with this run key was imported before.
     */
    boolean isKnownKey(String key);
}
