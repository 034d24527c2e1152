/*
 * Import source that delivers events for a test run id to a handler, failing with ImportException.
 */
package com.torrotro.xltest.domain;

import java.util.UUID;

public interface Importable {
    void doImport(UUID testRunId, EventHandler handler) throws ImportException;

    long getTimestamp();
}
