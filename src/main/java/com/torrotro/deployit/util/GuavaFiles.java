package com.torrotro.deployit.util;

import java.io.File;
import java.io.IOException;

public class GuavaFiles {

    private GuavaFiles() {
    }

    /**
     * Deletes the file, or the directory with all it holds; symbolic links are deleted, not
     * followed. A missing file is no error.
     */
    public static void deleteRecursively(File file) throws IOException {
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Cannot list " + file);
            }
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Cannot delete " + file);
        }
    }
}
