package com.torrotro.xltest.jmeter;

import org.apache.jorphan.logging.LoggingManager;
import org.apache.log.Logger;

public class FeedbackLogger implements Feedback {

    final private static Logger LOG = LoggingManager.getLoggerForClass();

    @Override
    public void found(Object summary) {
        // Logs the event's toString text; a null summary would throw.
        LOG.info(summary.toString());
    }
}
