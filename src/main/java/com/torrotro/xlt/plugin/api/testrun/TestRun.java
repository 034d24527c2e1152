/*
 * Read-only contract for a test run: id, specification name, timing, duration, completion,
 * qualification result and failure reason.
 */
package com.torrotro.xlt.plugin.api.testrun;

import java.util.Date;

public interface TestRun {
    public String getId();

    public String getTestSpecificationName();

    public boolean isFinished();

    public Date getStartTime();

    public Date getFinishedTime();

    public int getDuration();

    public boolean getQualificationResult();

    public String getFailureReason();
    
}
