// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere.local;

import com.google.common.io.ByteStreams;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file on this machine.
 */
public class LocalFile implements OverthereFile {

    private final LocalConnection connection;
    private final File file;

    public LocalFile(LocalConnection connection, File file) {
        this.connection = connection;
        this.file = file;
    }

    public static LocalFile valueOf(File file) {
        return new LocalFile(LocalConnection.getLocalConnection(), file);
    }

    @Override
    public LocalConnection getConnection() {
        return connection;
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public LocalFile getFile(String child) {
        return connection.getFile(this, child);
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    /**
     * A directory that cannot be read lists as null, which throws NullPointerException here;
     * Globbit leaves such a directory out.
     */
    @Override
    public List<OverthereFile> listFiles() {
        List<OverthereFile> children = new ArrayList<OverthereFile>();
        for (File child : file.listFiles()) {
            children.add(new LocalFile(connection, child));
        }
        return children;
    }

    @Override
    public InputStream getInputStream() {
        try {
            return new BufferedInputStream(new FileInputStream(file));
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot read " + this, e);
        }
    }

    @Override
    public OutputStream getOutputStream() {
        try {
            return new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot write " + this, e);
        }
    }

    @Override
    public void mkdirs() {
        if (!file.mkdirs() && !file.isDirectory()) {
            throw new RuntimeIOException("Cannot create directory " + this);
        }
    }

    @Override
    public void copyTo(OverthereFile dest) {
        if (isDirectory()) {
            dest.mkdirs();
            for (OverthereFile child : listFiles()) {
                child.copyTo(dest.getFile(child.getName()));
            }
            return;
        }
        try (InputStream in = getInputStream(); OutputStream out = dest.getOutputStream()) {
            ByteStreams.copy(in, out);
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot copy " + this + " to " + dest, e);
        }
    }

    @Override
    public String toString() {
        return connection + getPath();
    }
}
