/*
 * Collects every file under a root, and optionally every directory, whose path relative to that
 * root is accepted by a FileMatcher. recurseAllFilesAndDirectories walks the tree depth-first with
 * the root included. find then strips the root prefix from each path, turns backslashes into
 * slashes, and keeps the matches in a set ordered by OverthereFileComparator.
 */
package com.torrotro.xltest.utils.glob;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.xltest.utils.OverthereFileComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public final class Globbit {

    private Globbit() {}

    public static enum GlobMode {
        FILES_ONLY,
        FILES_AND_DIRECTORIES
    }

    public static SortedSet<OverthereFile> find(OverthereFile root, FileMatcher matcher, GlobMode mode) {
        List<OverthereFile> allFilesAndDirectories = recurseAllFilesAndDirectories(root);

        // Entries that the comparator treats as equal are kept only once.
        SortedSet<OverthereFile> matched = new TreeSet<OverthereFile>(new OverthereFileComparator());
        String fileSeparator = root.getConnection().getHostOperatingSystem().getFileSeparator();
        final String workingDirectory = root.getPath() + fileSeparator;
        for (OverthereFile file : allFilesAndDirectories) {
            if (mode == GlobMode.FILES_ONLY && file.isDirectory()) {
                continue;
            }
            String path = file.getPath();
            // The root itself has no separator-terminated prefix, so indexOf returns -1. With root
            // /tmp/x this gives substring(6), the empty string.
            int indexOf = path.indexOf(workingDirectory) + workingDirectory.length();
            String relativePath = path.substring(indexOf);
            String normalizedPath = relativePath.replace("\\", "/");
            if (matcher.match(normalizedPath)) {
                matched.add(file);
            }
        }
        return matched;
    }

    private static List<OverthereFile> recurseAllFilesAndDirectories(final OverthereFile file) {
        if (!file.isDirectory()) {
            return Collections.singletonList(file);
        }
        List<OverthereFile> result = new ArrayList<OverthereFile>();
        result.add(file);

        List<OverthereFile> overthereFiles;
        try {
            overthereFiles = file.listFiles();
        } catch (NullPointerException npe) {
            return Collections.emptyList();
        }

        for (OverthereFile child : overthereFiles) {
            result.addAll(recurseAllFilesAndDirectories(child));
        }
        return result;
    }
}
