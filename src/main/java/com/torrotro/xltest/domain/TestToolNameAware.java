package com.torrotro.xltest.domain;

/**
 * A test specification that names the test tool of its results.
 */
public interface TestToolNameAware {

    String getTestToolName();

    void setTestToolName(String testToolName);
}
