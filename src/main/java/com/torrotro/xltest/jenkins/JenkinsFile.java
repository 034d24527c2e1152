/*
 * Presents a path of a Jenkins workspace as an OverthereFile that can be read but not written.
 * Each read call (isDirectory, lastModified, listFiles, getInputStream, copyTo) maps the path to a
 * local file through the JenkinsConnection and delegates to that file. Whatever local copy the
 * connection keeps is therefore shared by every file of that connection. Child lookups go through
 * the connection's getFile, and mkdirs and getOutputStream throw UnsupportedOperationException.
 */
package com.torrotro.xltest.jenkins;

import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.local.LocalFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file of a Jenkins job's workspace, at a path relative to the workspace. It is read from the
 * connection's download of the workspace, which the first file read makes.
 */
public class JenkinsFile implements OverthereFile {

    private final JenkinsConnection connection;
    /**
     * The path relative to the workspace, with "/" separators. It is both the path this file
     * reports and the key the connection resolves in its local copy.
     */
    private final String hostPath;

    public JenkinsFile(JenkinsConnection connection, String hostPath) {
        this.connection = connection;
        this.hostPath = hostPath;
    }

    public JenkinsFile(JenkinsConnection connection, JenkinsFile parent, String child) {
        // Example: a parent at "target" and the child "report.xml" give "target/report.xml".
        this(connection, parent.getPath() + "/" + child);
    }

    /**
     * Called again on every read and never cached here, so each call asks the connection for the
     * local file.
     */
    private LocalFile download() {
        return LocalFile.valueOf(connection.getAbsoluteFileInLocalWorkspaceDirectory(hostPath));
    }

    @Override
    public OverthereConnection getConnection() {
        return connection;
    }

    @Override
    public String getPath() {
        return hostPath;
    }

    @Override
    public String getName() {
        // Takes the text after the last "/". For a path without "/", lastIndexOf gives -1, so the
        // whole path is the name.
        return hostPath.substring(hostPath.lastIndexOf('/') + 1);
    }

    @Override
    public OverthereFile getFile(String child) {
        return connection.getFile(this, child);
    }

    @Override
    public boolean isDirectory() {
        return download().isDirectory();
    }

    @Override
    public long lastModified() {
        return download().lastModified();
    }

    @Override
    public List<OverthereFile> listFiles() {
        List<OverthereFile> children = new ArrayList<OverthereFile>();
        // Entries are listed from the local copy but returned as workspace files under this path.
        // Callers thus keep workspace-relative paths, not local ones.
        for (OverthereFile child : download().listFiles()) {
            children.add(getFile(child.getName()));
        }
        return children;
    }

    @Override
    public InputStream getInputStream() {
        return download().getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException("Cannot write to the workspace of " + connection);
    }

    @Override
    public void mkdirs() {
        throw new UnsupportedOperationException("Cannot write to the workspace of " + connection);
    }

    @Override
    public void copyTo(OverthereFile dest) {
        download().copyTo(dest);
    }

    @Override
    public String toString() {
        return connection + "/ws/" + hostPath;
    }
}
