package com.torrotro.xltest.domain;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.utils.glob.FileMatcher;

import java.util.Collection;
import java.util.List;

/**
 * A test tool with a name, category and search pattern that finds result files and importables
 * under a directory.
 */
public interface TestTool {
    String getName();

    String getCategory();

    String getSearchPattern();

    Collection<OverthereFile> findTestResultPaths(OverthereFile resultsDirectory, FileMatcher fileMatcher);

    List<Importable> findImportables(OverthereFile searchDirectory, FileMatcher fileMatcher);

}
