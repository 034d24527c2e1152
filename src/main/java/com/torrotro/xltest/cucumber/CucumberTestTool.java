/*
 * Registers Cucumber JSON reports as an importable test tool in the functional category;
 * findImportables wraps each file that globFiles returns for the search directory and matcher in a
 * CucumberReportJsonImporter.
 */
package com.torrotro.xltest.cucumber;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.domain.BaseTestTool;
import com.torrotro.xltest.domain.Importable;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Cucumber's JSON report: each matching file is one test run.
 */
public class CucumberTestTool extends BaseTestTool {

    public static final String NAME = "Cucumber";
    public static final String CATEGORY = "functional";
    /**
     * getSearchPattern returns this constant, not a per-instance value.
     */
    public static final String DEFAULT_SEARCH_PATTERN = "**/*.json";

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
    public List<Importable> findImportables(OverthereFile searchDirectory, FileMatcher fileMatcher) {
        // A new list per call; it stays empty when no file matches, and importers follow
        // globFiles' order.
        List<Importable> importables = new ArrayList<Importable>();
        for (OverthereFile file : globFiles(searchDirectory, fileMatcher)) {
            importables.add(new CucumberReportJsonImporter(file));
        }
        return importables;
    }
}
