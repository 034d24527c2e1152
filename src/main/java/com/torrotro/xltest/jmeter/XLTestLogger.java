/*
 * JMeter listener that turns test start, test end and failing samples into events for a Feedback
 * sink. testStarted picks the sink: a constructor-supplied one, else a sender to the XLTEST_URL
 * environment value, else a logger. Being NoThreadClone, one instance serves all threads, so
 * sampleOccurred is synchronized.
 */
package com.torrotro.xltest.jmeter;

import static java.lang.System.currentTimeMillis;
import static java.lang.System.getenv;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.jmeter.assertions.AssertionResult;
import org.apache.jmeter.engine.util.NoThreadClone;
import org.apache.jmeter.reporters.AbstractListenerElement;
import org.apache.jmeter.samplers.SampleEvent;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.testelement.TestStateListener;
import org.apache.jorphan.logging.LoggingManager;
import org.apache.log.Logger;

public class XLTestLogger extends AbstractListenerElement
        implements SampleListener, Serializable, NoThreadClone, TestStateListener {

    final private static Logger LOG = LoggingManager.getLoggerForClass();

    /**
     * Null until set by the constructor or testStarted; sampleOccurred and testEnded dereference
     * it, so testStarted must run first.
     */
    private Feedback<Object> feedback;

    public XLTestLogger() {
    }

    public XLTestLogger(Feedback<Object> feedback) {
        this.feedback = feedback;
    }

    public synchronized void sampleOccurred(SampleEvent se) {
        SampleResult res = se.getResult();
        // A failed sample yields one Summary with timing and error count, and its assertions are
        // not checked.
        if (!res.isSuccessful()) {
            feedback.found(new Summary(res.getStartTime(), res.getEndTime(), res.getErrorCount()));
            return;
        }
        // Reached only for successful samples; with no failing assertion nothing is reported.
        AssertionResult[] assertions = res.getAssertionResults();
        if (assertions != null) {
            for (int i = 0; i < assertions.length; i++) {
                AssertionResult assertion = assertions[i];
                // Only the first errored or failed assertion is reported, because the return ends
                // the loop.
                if (assertion.isError() || assertion.isFailure()) {
                    feedback.found(new Summary(res.getStartTime(), res.getEndTime(), res.getErrorCount(), assertion.getName(), assertion.getFailureMessage()));
                    return;
                }
            }
        }
    }

    public void sampleStarted(SampleEvent se) {
    }

    public void sampleStopped(SampleEvent se) {
    }

    public void testStarted() {
        // The first start picks a sink; later starts reuse it because the field is then non-null.
        feedback = getFeedback();
        feedback.found(new TestStarted(currentTimeMillis()));
    }

    /**
     * The name argument is ignored.
     */
    public void testStarted(String name) {
        testStarted();
    }

    public void testEnded() {
        feedback.found(new TestEnded(currentTimeMillis()));
    }

    public void testEnded(String name) {
        testEnded();
    }

    @Override
    public Object clone() {
        // The field is copied by hand so the clone reports to the same sink instead of holding
        // null.
        XLTestLogger o = (XLTestLogger) super.clone();
        o.feedback = feedback;
        return o;
    }

    // Sends events to XL Test when XLTEST_URL is set, otherwise only logs them.
    private Feedback getFeedback() {
        if (this.feedback != null) return this.feedback;

        Feedback feedback;
        String xltestUrl = getXlTestUrl();
        if (xltestUrl != null) {
            try {
                // An invalid XLTEST_URL value is logged and falls back to FeedbackLogger rather
                // than failing the run.
                feedback = new FeedbackEventSender(new URL(xltestUrl));
            } catch (MalformedURLException e) {
                LOG.error("Unable to create feedback sender: invalid url", e);
                feedback = new FeedbackLogger();
            }
        } else {
            feedback = new FeedbackLogger();
        }
        return feedback;
    }

    /**
     * Read on each call; null when the variable is unset.
     */
    public static String getXlTestUrl() {
        return getenv("XLTEST_URL");
    }
}
