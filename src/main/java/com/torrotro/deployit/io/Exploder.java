package com.torrotro.deployit.io;

import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.SortedMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads zipped folders.
 */
public class Exploder {

    private Exploder() {
    }

    /**
     * Digests the contents of the files in the zip in path order, as Imploder does for a
     * directory, so a folder and its zip have the same checksum.
     */
    public static void calculateCheckSum(ByteSource zipped, MessageDigest digest) throws IOException {
        SortedMap<String, byte[]> files = Maps.newTreeMap();
        ZipInputStream zip = new ZipInputStream(zipped.openStream());
        try {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    files.put(entry.getName(), ByteStreams.toByteArray(zip));
                }
            }
        } finally {
            zip.close();
        }
        for (byte[] content : files.values()) {
            digest.update(content);
        }
    }
}
