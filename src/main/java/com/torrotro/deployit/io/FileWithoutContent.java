/*
 * Presents an artifact file whose content was never fetched. Name, path and toString all give the
 * filename, and isDirectory answers false. Every operation that needs a connection, children, a
 * timestamp or content throws UnsupportedOperationException naming the file.
 */
package com.torrotro.deployit.io;

import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The file of an artifact read without a work directory: it has a name and no content.
 */
public class FileWithoutContent implements OverthereFile {

    private final String filename;

    public FileWithoutContent(String filename) {
        this.filename = filename;
    }

    /**
     * Builds a new exception on each call so that it names this file; callers throw what it
     * returns.
     */
    private UnsupportedOperationException noContent() {
        return new UnsupportedOperationException("File " + filename + " was read without a work directory and has no content");
    }

    @Override
    public String getName() {
        return filename;
    }

    @Override
    public String getPath() {
        return filename;
    }

    /**
     * Answered without any content, so this check never throws, unlike the operations below.
     */
    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public OverthereConnection getConnection() {
        throw noContent();
    }

    @Override
    public OverthereFile getFile(String child) {
        throw noContent();
    }

    @Override
    public long lastModified() {
        throw noContent();
    }

    @Override
    public List<OverthereFile> listFiles() {
        throw noContent();
    }

    @Override
    public InputStream getInputStream() {
        throw noContent();
    }

    @Override
    public OutputStream getOutputStream() {
        throw noContent();
    }

    @Override
    public void mkdirs() {
        throw noContent();
    }

    @Override
    public void copyTo(OverthereFile dest) {
        throw noContent();
    }

    @Override
    public String toString() {
        return filename;
    }
}
