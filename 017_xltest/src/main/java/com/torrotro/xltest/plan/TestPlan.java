/*
 * Plan leaf that pairs a test set definition with a command line; both are fixed at construction
 * and the getters return them unchanged.
 */
package com.torrotro.xltest.plan;

import com.torrotro.overthere.CmdLine;
import com.torrotro.xltest.domain.TestSetDefinition;

public class TestPlan implements Plan {

    private final TestSetDefinition testSet;
    private final CmdLine cmdLine;

    public TestPlan(TestSetDefinition testSet, CmdLine cmdLine) {
        this.testSet = testSet;
        this.cmdLine = cmdLine;
    }

    public TestSetDefinition getTestSet() {
        return testSet;
    }

    public CmdLine getCommandLine() {
        return cmdLine;
    }

}
