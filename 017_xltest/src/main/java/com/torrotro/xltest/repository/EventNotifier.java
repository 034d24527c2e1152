package com.torrotro.xltest.repository;

import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.TestRunId;

/**
 * Service that notifies a client.
 */
public interface EventNotifier {
    void notify(TestRunId testRunId, Event event);
}
