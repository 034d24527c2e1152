/*
 * Shared base for test tools. It brings result files onto the local machine, finds result paths by
 * glob matching, and picks the newest importable from those a subclass finds. findLatestImportable
 * depends on the subclass's findImportables and on each importable's timestamp. The two glob
 * helpers differ only in whether directories can match.
 */
package com.torrotro.xltest.domain;

import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalConnection;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xltest.utils.glob.FileMatcher;
import com.torrotro.xltest.utils.glob.Globbit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTestTool implements TestTool {

	private static final Logger LOG = LoggerFactory.getLogger(BaseTestTool.class);
	
	/**
	 * A file already on the local machine is returned unchanged and not copied; any other file is
	 * copied into a new local temporary directory, which is returned.
	 */
	protected LocalFile retrieveFiles(final OverthereFile remoteFile) {
        LocalFile tempFolder = null;
        try {
			if (remoteFile instanceof LocalFile) {
				return (LocalFile) remoteFile;
			}
			tempFolder = getLocalTempFolder();
            LOG.info("Will copy files from {} to {}", remoteFile, tempFolder);
            remoteFile.copyTo(tempFolder);
            LOG.info("Copied FitNesseRoot to {}", tempFolder);
            return tempFolder;
        } finally {
            if (tempFolder != null) {
                tempFolder.getConnection().close();
            }
		}
	}
	
	/**
	 * Creates a fresh local directory with a unique name, wrapped in its own local connection.
	 */
	private LocalFile getLocalTempFolder() {
        File tempFile;
        try {
            // createTempFile is used only to reserve a unique name in the system temp directory.
            tempFile = File.createTempFile("xltesttool", "");
        } catch (IOException e) {
            throw new RuntimeException("Unable to create temp file", e);
        }

		// Replace the temp file by a directory of the same name
		tempFile.delete();
		tempFile.mkdirs();

        LocalConnection localConnection = new LocalConnection("local",
                new ConnectionOptions());
		
		return new LocalFile(localConnection, tempFile);
	}
	
	@Override
	public SortedSet<OverthereFile> findTestResultPaths(OverthereFile searchRoot, FileMatcher fileMatcher) {
		return Globbit.find(searchRoot, fileMatcher, Globbit.GlobMode.FILES_AND_DIRECTORIES);
	}
	
	@Override
	public Importable findLatestImportable(OverthereFile testResultPath, FileMatcher fileMatcher) throws ImportException {
        // The matches are copied into a list so they can be sorted; the collection returned by
        // findImportables is not changed.
        final List<Importable> importables = new ArrayList<Importable>(
                findImportables(testResultPath, fileMatcher));

        // Newest first
        Collections.sort(importables, new Comparator<Importable>() {
            @Override
            public int compare(Importable importable1, Importable importable2) {
                try {
                    // Example: timestamps 100, 300 and 200 sort as 300, 200, 100, so the item
                    // stamped 300 is returned.
                    Long lastModified1 = importable1.getTimestamp();
                    Long lastModified2 = importable2.getTimestamp();
                    return lastModified2.compareTo(lastModified1);
                } catch (Exception e) {
                    LOG.error("", e);
                    return 0;
                }
            }
        });

        // Returns null when the subclass found no importables.
        return importables.size() != 0 ? importables.get(0) : null;
	}

    /**
     * Directories whose names match are returned along with files.
     */
    protected final SortedSet<OverthereFile> globFilesAndDirectories(OverthereFile root, final FileMatcher matcher) {
        return Globbit.find(root, matcher, Globbit.GlobMode.FILES_AND_DIRECTORIES);
    }

    /**
     * Only files can match, so a directory whose name fits the pattern is left out.
     */
    protected final SortedSet<OverthereFile> globFiles(OverthereFile root, final FileMatcher matcher) {
        return Globbit.find(root, matcher, Globbit.GlobMode.FILES_ONLY);
    }

}
