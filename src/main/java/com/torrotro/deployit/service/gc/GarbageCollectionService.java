/*
 * Declares one operation, with no arguments and no result, that runs the garbage collector.
 */
package com.torrotro.deployit.service.gc;

public interface GarbageCollectionService {

    void runGarbageCollector();

}
