/*
 * Tests Globbit.find on a real folder tree and compares root-relative paths in order. "**" also
 * matches no folder at all, so top.json is found. FILES_AND_DIRECTORIES adds the folder
 * a/dir.json. "*" stays at the top level. Each "?" stands for exactly one character, so deep.xml
 * matches "deep.???" while deep.json does not.
 */
package com.torrotro.xltest.utils.glob;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class GlobbitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsResultFilesByPatternRelativeToTheRoot() throws Exception {
        File root = tmp.newFolder("results");
        new File(root, "a/b").mkdirs();
        new File(root, "top.json").createNewFile();
        new File(root, "a/b/deep.json").createNewFile();
        new File(root, "a/b/deep.xml").createNewFile();
        // A folder whose name matches the file pattern, so the two glob modes give different
        // results.
        new File(root, "a/dir.json").mkdirs();
        LocalFile searchRoot = LocalFile.valueOf(root);

        assertEquals(Arrays.asList("a/b/deep.json", "top.json"),
                relativePaths(root, Globbit.find(searchRoot, new FileMatcher("**/*.json"), Globbit.GlobMode.FILES_ONLY)));
        assertEquals(Arrays.asList("a/b/deep.json", "a/dir.json", "top.json"),
                relativePaths(root, Globbit.find(searchRoot, new FileMatcher("**/*.json"), Globbit.GlobMode.FILES_AND_DIRECTORIES)));
        assertEquals(Arrays.asList("top.json"),
                relativePaths(root, Globbit.find(searchRoot, new FileMatcher("*.json"), Globbit.GlobMode.FILES_ONLY)));
        assertEquals(Arrays.asList("a/b/deep.xml"),
                relativePaths(root, Globbit.find(searchRoot, new FileMatcher("a/**/deep.???"), Globbit.GlobMode.FILES_ONLY)));
    }

    private static List<String> relativePaths(File root, Iterable<OverthereFile> files) {
        List<String> paths = new ArrayList<String>();
        for (OverthereFile file : files) {
            // Drops the root path and the separator after it, leaving paths such as
            // "a/b/deep.json".
            paths.add(file.getPath().substring(root.getPath().length() + 1));
        }
        return paths;
    }
}
