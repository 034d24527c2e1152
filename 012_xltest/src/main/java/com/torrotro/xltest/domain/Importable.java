/*
 * Source of one importable test run, which replays its results as events to a handler.
 */
package com.torrotro.xltest.domain;

import java.util.UUID;

public interface Importable {

    void doImport(UUID testRunId, EventHandler eventHandler) throws Exception;

}
