package com.torrotro.xltest.domain;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.util.Collection;
import java.util.List;

/**
 * Describes a test tool and how its test results can be found and imported.
 */
public interface TestTool {

    String getName();
    String getCategory();
    String getSearchPattern();
    Collection<OverthereFile> findTestResultPaths(FileMatcher matcher);
    /**
     * doImport passes the searched directory and a matcher built from it and the specification's
     * search pattern.
     */
    List<Importable> findImportables(OverthereFile searchDir, FileMatcher fileFilter);
}
