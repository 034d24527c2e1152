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

    /**
     * The pattern a test specification of this tool searches with when it names none.
     */
    default String getDefaultSearchPattern() {
        return getSearchPattern();
    }

    Collection<OverthereFile> findTestResultPaths(OverthereFile resultsDirectory, FileMatcher fileMatcher);

    List<Importable> findImportables(OverthereFile searchDirectory, FileMatcher fileMatcher) throws ImportException;

    /**
     * The newest importable under the directory, or null when there is none.
     */
    Importable findLatestImportable(OverthereFile searchDirectory, FileMatcher fileMatcher) throws ImportException;

}
