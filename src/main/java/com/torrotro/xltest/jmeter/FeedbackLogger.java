package com.torrotro.xltest.jmeter;

import org.apache.jorphan.logging.LoggingManager;
import org.apache.log.Logger;

public class FeedbackLogger implements Feedback {

    final private static Logger LOG = LoggingManager.getLoggerForClass();

    @Override
    public void found(Object event) {
        // Logs the event's toString text; a null event would throw.
        LOG.info(event.toString());
    }
}
