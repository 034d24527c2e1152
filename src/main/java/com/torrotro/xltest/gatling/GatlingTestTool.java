/*
 * Finds the Gatling results under a search directory that can be imported. The candidates that
 * retrieveFiles gives are filtered by the file matcher. Each candidate that is a directory holding
 * its own regular simulation.log becomes one GatlingSimulationLogImporter. The name, category and
 * search pattern are fixed constants.
 */
package com.torrotro.xltest.gatling;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.domain.BaseTestTool;
import com.torrotro.xltest.domain.ImportException;
import com.torrotro.xltest.domain.Importable;
import com.torrotro.xltest.domain.MalformedInputException;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Gatling's report folder: each matching directory that holds a simulation.log is one test run.
 * The folder is brought onto this machine first, because its js/global_stats.json is read as a
 * local file.
 */
public class GatlingTestTool extends BaseTestTool {

    public static final String NAME = "Gatling";
    public static final String CATEGORY = "performance";
    public static final String DEFAULT_SEARCH_PATTERN = "**";
    private static final String SIMULATION_LOG = "simulation.log";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getCategory() {
        return CATEGORY;
    }

    @Override
    public String getSearchPattern() {
        return DEFAULT_SEARCH_PATTERN;
    }

    @Override
    public List<Importable> findImportables(OverthereFile searchDirectory, FileMatcher fileMatcher) throws ImportException {
        List<Importable> importables = new ArrayList<Importable>();
        for (OverthereFile directory : globFilesAndDirectories(retrieveFiles(searchDirectory), fileMatcher)) {
            // A matching plain file is skipped, and so is a directory without its own
            // simulation.log. A log deeper down counts only when its own directory also matches.
            if (directory.isDirectory() && holdsSimulationLog(directory)) {
                try {
                    // An IllegalArgumentException from building the importer becomes a
                    // MalformedInputException that names this directory's simulation.log. The
                    // import then fails as malformed input, not with an unchecked error.
                    importables.add(new GatlingSimulationLogImporter(directory));
                } catch (IllegalArgumentException e) {
                    throw new MalformedInputException("Could not read " + directory.getFile(SIMULATION_LOG) + ": " + e.getMessage(), e);
                }
            }
        }
        return importables;
    }

    /**
     * Checks only the direct children, by exact name. An entry called simulation.log that is
     * itself a directory does not count.
     */
    private boolean holdsSimulationLog(OverthereFile directory) {
        for (OverthereFile file : directory.listFiles()) {
            if (SIMULATION_LOG.equals(file.getName()) && !file.isDirectory()) {
                return true;
            }
        }
        return false;
    }
}
