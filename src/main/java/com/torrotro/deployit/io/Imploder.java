/*
 * Packs a directory tree into an in-memory zip and feeds a MessageDigest with each file's bytes.
 * collect walks the tree recursively into a sorted map from slash-separated relative path to file.
 * implode writes the entries in that sorted order and digests exactly the bytes it writes, so the
 * checksum does not depend on the order in which directories list their children. Only files
 * become entries; directories show only as path prefixes, so an empty directory leaves no trace.
 */
package com.torrotro.deployit.io;

import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.torrotro.overthere.OverthereFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.SortedMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a directory. Files go in in path order, and the digest takes their contents in that order,
 * the same order in which Exploder digests the zip.
 */
public class Imploder {

    private Imploder() {
    }

    public static ByteSource implode(OverthereFile dir, MessageDigest digest) throws IOException {
        // A TreeMap orders keys by path string, for example "a/b.txt" before "b.txt".
        SortedMap<String, OverthereFile> files = Maps.newTreeMap();
        collect(dir, "", files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, OverthereFile> file : files.entrySet()) {
            zip.putNextEntry(new ZipEntry(file.getKey()));
            InputStream in = file.getValue().getInputStream();
            try {
                byte[] content = ByteStreams.toByteArray(in);
                // Only contents enter the digest, never names, so the checksum covers content
                // bytes and their path order.
                digest.update(content);
                zip.write(content);
            } finally {
                in.close();
            }
            zip.closeEntry();
        }
        zip.close();
        // The whole zip is held in memory, and the returned ByteSource wraps that array.
        return ByteSource.wrap(bytes.toByteArray());
    }

    private static void collect(OverthereFile dir, String prefix, SortedMap<String, OverthereFile> files) {
        for (OverthereFile child : dir.listFiles()) {
            if (child.isDirectory()) {
                // A subdirectory "lib" under the prefix "" gives its files keys such as
                // "lib/x.jar".
                collect(child, prefix + child.getName() + "/", files);
            } else {
                files.put(prefix + child.getName(), child);
            }
        }
    }
}
