package com.torrotro.xltest.jmeter;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.domain.BaseTestTool;
import com.torrotro.xltest.domain.Importable;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * JMeter's XML result file (.jtl): each matching file is one test run.
 */
public class JMeterTestTool extends BaseTestTool {

    public static final String NAME = "JMeter";
    public static final String CATEGORY = "performance";
    public static final String DEFAULT_SEARCH_PATTERN = "**/*.jtl";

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
        List<Importable> importables = new ArrayList<Importable>();
        for (OverthereFile file : globFiles(searchDirectory, fileMatcher)) {
            importables.add(new JMeterXmlImporter(file));
        }
        return importables;
    }
}
